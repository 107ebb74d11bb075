// Part of the host stand-in (a Paper server): the ban lists, read from and written to banned-players.json / banned-ips.json.
package com.brinevia.stubs.host;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.bukkit.BanEntry;
import org.bukkit.BanList;

/**
 * One ban file in the game's layout, read afresh on every call so an edit by hand counts:
 * [{"uuid":"...","name":"Griefer","created":"2024-05-01 10:00:00 +0000","source":"Server","expires":"forever","reason":"Griefing"}].
 * The target is the name (the address in banned-ips.json).
 */
final class HostBans implements BanList<String> {
    private final HostServer server;
    private final Path file;
    private final String targetField;

    HostBans(HostServer server, Path file, String targetField) {
        this.server = server;
        this.file = file;
        this.targetField = targetField;
    }

    /** One ban. */
    private record Entry(String getTarget) implements BanEntry<String> { }

    @Override
    public synchronized Set<BanEntry<String>> getBanEntries() {
        Set<BanEntry<String>> out = new LinkedHashSet<>();
        JsonElement all = HostWorld.read(file);
        if (all == null || !all.isJsonArray()) return out;
        for (JsonElement e : all.getAsJsonArray()) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has(targetField)) continue;
            JsonObject o = e.getAsJsonObject();
            Date expires = date(o, "expires");
            if (expires != null && expires.before(new Date())) continue;
            // Each entry keeps only its target; the reason, source, creation time and expiry that
            // addBan writes are never read back, whereas Paper's ban entries also give getReason,
            // getSource, getCreated and getExpiration.
            out.add(new Entry(o.get(targetField).getAsString()));
        }
        return out;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Date date(JsonObject o, String key) {
        String s = text(o, key);
        if (s == null || s.equals("forever")) return null;
        try {
            return Date.from(ZonedDateTime.parse(s, HostWorld.STAMP).toInstant());
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public BanEntry<String> getBanEntry(String target) {
        for (BanEntry<String> e : getBanEntries()) if (e.getTarget().equalsIgnoreCase(target)) return e;
        return null;
    }

    @Override
    public boolean isBanned(String target) {
        return getBanEntry(target) != null;
    }

    @Override
    public synchronized BanEntry<String> addBan(String target, String reason, Date expires, String source) {
        JsonArray out = without(target);
        JsonObject o = new JsonObject();
        if (targetField.equals("name")) o.addProperty("uuid", server.getOfflinePlayer(target).getUniqueId().toString());
        o.addProperty(targetField, target);
        o.addProperty("created", ZonedDateTime.now().format(HostWorld.STAMP));
        o.addProperty("source", source == null ? "Server" : source);
        o.addProperty("expires", expires == null ? "forever"
            : ZonedDateTime.ofInstant(expires.toInstant(), java.time.ZoneId.systemDefault()).format(HostWorld.STAMP));
        o.addProperty("reason", reason == null ? "Banned by an operator." : reason);
        out.add(o);
        server.world().write(file, out);
        return getBanEntry(target);
    }

    @Override
    public synchronized void pardon(String target) {
        server.world().write(file, without(target));
    }

    private JsonArray without(String target) {
        JsonArray out = new JsonArray();
        JsonElement all = HostWorld.read(file);
        if (all != null && all.isJsonArray()) {
            for (JsonElement e : all.getAsJsonArray()) {
                boolean match = e.isJsonObject() && e.getAsJsonObject().has(targetField)
                    && e.getAsJsonObject().get(targetField).getAsString().equalsIgnoreCase(target);
                if (!match) out.add(e);
            }
        }
        return out;
    }
}
