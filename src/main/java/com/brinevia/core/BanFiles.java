package com.brinevia.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Reads {@code banned-players.json} straight off disk and turns its live
 * entries into {@link Punishment}s.
 */
public final class BanFiles {

    private BanFiles() {}

    /** The time stamp format. */
    private static SimpleDateFormat stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    }

    /**
     * Reads the bans in the run directory, newest first and at most
     * {@code limit} of them, or the empty list when the file is missing or
     * cannot be read. Expired bans are left out.
     */
    public static List<Punishment> read(File runDirectory, int limit, Logger log) {
        List<Punishment> out = new ArrayList<Punishment>();
        if (runDirectory == null) {
            return out;
        }
        File file = new File(runDirectory, "banned-players.json");

        if (!file.isFile()) {
            return out;
        }

        JsonArray rows;
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed == null || !parsed.isJsonArray()) {
                return out;
            }
            rows = parsed.getAsJsonArray();
        } catch (Exception e) {
            log.fine("Couldn't read " + file.getName() + " this cycle: " + e);
            return out;
        }

        long now = System.currentTimeMillis();
        for (JsonElement element : rows) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject row = element.getAsJsonObject();
            String name = string(row, "name");
            if (name == null || name.isEmpty()) {
                continue;
            }

            Long created = millis(string(row, "created"));
            // An expiry of "forever" marks a permanent ban, not a date.
            String expiresRaw = string(row, "expires");
            Long expires = (expiresRaw == null || "forever".equalsIgnoreCase(expiresRaw))
                    ? null : millis(expiresRaw);

            // Bans that have already run out are skipped.
            if (expires != null && expires <= now) {
                continue;
            }

            out.add(new Punishment(
                    "vanilla",
                    expires == null ? "ban" : "tempban",
                    string(row, "uuid"),
                    name,
                    plain(string(row, "reason")),
                    plain(string(row, "source")),
                    created,
                    expires,
                    true,
                    "vanilla:" + name));
        }

        // Newest first; bans without a date sort last.
        Collections.sort(out, new Comparator<Punishment>() {
            @Override
            public int compare(Punishment a, Punishment b) {
                long left = a.issuedAt == null ? 0L : a.issuedAt;
                long right = b.issuedAt == null ? 0L : b.issuedAt;
                return Long.compare(right, left);
            }
        });
        return out.size() > limit ? new ArrayList<Punishment>(out.subList(0, limit)) : out;
    }

    /**
     * A SHA-256 fingerprint of the bans, in the order given, as lowercase
     * hex, or the empty string when hashing fails.
     */
    public static String digest(List<Punishment> bans) {
        StringBuilder sb = new StringBuilder();
        for (Punishment b : bans) {
            sb.append(b.name).append('\u0000')
              .append(b.uuid).append('\u0000')
              .append(b.reason).append('\u0000')
              .append(b.actor).append('\u0000')
              .append(b.issuedAt).append('\u0000')
              .append(b.expiresAt).append('\u001e');
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String string(JsonObject row, String key) {
        JsonElement at = row.get(key);
        return at == null || !at.isJsonPrimitive() ? null : at.getAsString();
    }

    private static Long millis(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return stamp().parse(raw).getTime();
        } catch (ParseException e) {
            // A date that can't be parsed reads as unknown.
            return null;
        }
    }

    /**
     * Strips the {@code §} formatting codes out of a text, returning
     * {@code null} when nothing is left. A {@code §} at the very end is kept.
     */
    private static String plain(String raw) {
        if (raw == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\u00A7' && i + 1 < raw.length()) {
                i++;
                continue;
            }
            sb.append(c);
        }
        String cleaned = sb.toString().trim();
        return cleaned.isEmpty() ? null : cleaned;
    }
}
