/*
 * Maps player UUIDs to names, read once from a JSON array of objects with "uuid" and "name"
 * fields, with an optional fallback for UUIDs the file lacks. read never throws: a missing file,
 * unparsable JSON or malformed rows simply leave fewer entries. orAsk shares the same map with a
 * new fallback, and answers from the fallback are never added to the map.
 */
package com.brinevia.core;

import java.io.File;
import java.util.UUID;

public final class UserCache {

  private final java.util.Map<UUID, String> names;
  private final Fallback fallback;

  private UserCache(final java.util.Map<UUID, String> names, final Fallback fallback) {
    this.names = names;
    this.fallback = fallback;
  }

  public UserCache orAsk(final Fallback fallback) {
    return new UserCache(names, fallback);
  }

  public static UserCache read(final File file) {
    final java.util.Map<UUID, String> names = new java.util.HashMap<>();
    if (file == null || !file.isFile()) return new UserCache(names, null);
    try {
      final String text = new String(java.nio.file.Files.readAllBytes(file.toPath()),
          java.nio.charset.StandardCharsets.UTF_8);
      final com.google.gson.JsonElement parsed = com.google.gson.JsonParser.parseString(text);
      if (parsed != null && parsed.isJsonArray()) {
        final com.google.gson.JsonArray entries = parsed.getAsJsonArray();
        for (int i = 0; i < entries.size(); i++) {
          final com.google.gson.JsonElement entry = entries.get(i);
          if (entry == null || !entry.isJsonObject()) continue;
          final com.google.gson.JsonObject row = entry.getAsJsonObject();
          final com.google.gson.JsonElement uuid = row.get("uuid");
          final com.google.gson.JsonElement name = row.get("name");
          // Rows missing either field are skipped. An invalid UUID string or a non-primitive value
          // throws inside the inner try, which skips only that row.
          if (uuid == null || name == null) continue;
          try {
            names.put(UUID.fromString(uuid.getAsString()), name.getAsString());
          } catch (final Exception ignored) {
          }
        }
      }
    } catch (final Exception ignored) {
    }
    return new UserCache(names, null);
  }

  public String nameOf(final UUID uuid) {
    final String remembered = names.get(uuid);
    // Only a miss with a fallback set reaches the fallback; with no fallback a miss returns null.
    if (remembered != null || fallback == null) return remembered;
    String asked = null;
    try {
      asked = fallback.nameOf(uuid);
    } catch (final RuntimeException ignored) {
      return null;
    }
    // A runtime failure or an empty answer from the fallback is reported as null, the same as an
    // unknown player.
    return asked != null && !asked.isEmpty() ? asked : null;
  }

  public int size() {
    return this.names.size();
  }

  public interface Fallback {
    String nameOf(UUID uuid);
  }
}
