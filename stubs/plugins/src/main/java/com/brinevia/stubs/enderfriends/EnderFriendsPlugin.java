// Stand-in for the EnderFriends plug-in: friends and their messages in plugins/EnderFriends/friends.json, offered to the site through siteBridge().
package com.brinevia.stubs.enderfriends;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * friends.json holds {"friends":[{"a":uuid,"b":uuid,"since":millis}],
 * "messages":[{"from":uuid,"to":uuid,"text":…,"at":millis}]}, read again at each use so it can be
 * edited by hand. The command {@code friends add <a> <b>} and {@code friends msg <from> <to> <text>}
 * (names or uuids) make friends and send a message, as players would. The site bridge offers
 * list, messages and send, and tells its events listener of each new friendship
 * ({"kind":"friend",…}) and message ({"kind":"message","from","fromName","to","toName","text","at"}).
 */
public final class EnderFriendsPlugin extends JavaPlugin {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Most messages one conversation answer holds: the latest. */
    private static final int MOST_MESSAGES = 50;

    private volatile Consumer<Map<String, Object>> listener;

    /** What BrineVia reads: protocol 1, the site's friends.* requests and the events feed. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> siteBridge() {
        Map<String, Object> bridge = new LinkedHashMap<>();
        bridge.put("protocol", 1);
        bridge.put("list", (Function<Map<String, Object>, Map<String, Object>>) this::list);
        bridge.put("messages", (Function<Map<String, Object>, Map<String, Object>>) this::messages);
        bridge.put("send", (Function<Map<String, Object>, Map<String, Object>>) this::send);
        bridge.put("events", (Consumer<Object>) l -> listener = (Consumer<Map<String, Object>>) l);
        return bridge;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 3 && args[0].equalsIgnoreCase("add")) {
            UUID a = player(args[1]);
            UUID b = player(args[2]);
            sender.sendMessage(befriend(a, b) ? "Now friends." : "They are friends already.");
            return true;
        }
        if (args.length >= 4 && args[0].equalsIgnoreCase("msg")) {
            Object why = message(player(args[1]), player(args[2]),
                    String.join(" ", Arrays.copyOfRange(args, 3, args.length))).get("why");
            sender.sendMessage(why == null ? "Sent." : "Not sent: " + why);
            return true;
        }
        return false;
    }

    /** friends.list {player}: the player's friends. */
    private Map<String, Object> list(Map<String, Object> body) {
        UUID player = uuid(body.get("player"));
        if (player == null) return Map.of("ok", false, "why", "no-player");
        List<Map<String, Object>> friends = new ArrayList<>();
        for (JsonElement e : data().getAsJsonArray("friends")) {
            JsonObject f = e.getAsJsonObject();
            String other = f.get("a").getAsString().equals(player.toString()) ? f.get("b").getAsString()
                    : f.get("b").getAsString().equals(player.toString()) ? f.get("a").getAsString() : null;
            if (other == null) continue;
            OfflinePlayer p = Bukkit.getOfflinePlayer(UUID.fromString(other));
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("uuid", other);
            one.put("name", p.getName());
            one.put("online", p.isOnline());
            one.put("since", f.get("since").getAsLong());
            friends.add(one);
        }
        return Map.of("ok", true, "friends", friends);
    }

    /** friends.messages {player, with}: their latest messages, oldest first. */
    private Map<String, Object> messages(Map<String, Object> body) {
        UUID player = uuid(body.get("player"));
        UUID with = uuid(body.get("with"));
        if (player == null || with == null) return Map.of("ok", false, "why", "no-player");
        List<Map<String, Object>> between = new ArrayList<>();
        for (JsonElement e : data().getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            String from = m.get("from").getAsString();
            String to = m.get("to").getAsString();
            if (from.equals(player.toString()) && to.equals(with.toString())
                    || from.equals(with.toString()) && to.equals(player.toString())) {
                between.add(Map.of("from", from, "to", to, "text", m.get("text").getAsString(),
                        "at", m.get("at").getAsLong()));
            }
        }
        return Map.of("ok", true, "messages", between.subList(Math.max(0, between.size() - MOST_MESSAGES), between.size()));
    }

    /** friends.send {from, to, text}: a message written on the site. */
    private Map<String, Object> send(Map<String, Object> body) {
        return message(uuid(body.get("from")), uuid(body.get("to")),
                body.get("text") instanceof String t ? t : "");
    }

    private synchronized boolean befriend(UUID a, UUID b) {
        JsonObject data = data();
        if (friends(data, a, b)) return false;
        JsonObject f = new JsonObject();
        f.addProperty("a", a.toString());
        f.addProperty("b", b.toString());
        f.addProperty("since", System.currentTimeMillis());
        data.getAsJsonArray("friends").add(f);
        save(data);
        tell(event("friend", a, b));
        return true;
    }

    /** Records and delivers a message between friends, and tells the listener. */
    private synchronized Map<String, Object> message(UUID from, UUID to, String text) {
        if (from == null || to == null) return Map.of("ok", false, "why", "no-player");
        if (text.isBlank()) return Map.of("ok", false, "why", "empty");
        JsonObject data = data();
        if (!friends(data, from, to)) return Map.of("ok", false, "why", "not-friends");
        long at = System.currentTimeMillis();
        JsonObject m = new JsonObject();
        m.addProperty("from", from.toString());
        m.addProperty("to", to.toString());
        m.addProperty("text", text);
        m.addProperty("at", at);
        data.getAsJsonArray("messages").add(m);
        save(data);
        Map<String, Object> event = event("message", from, to);
        event.put("text", text);
        event.put("at", at);
        Player online = Bukkit.getPlayer(to);
        if (online != null) online.sendMessage("[" + event.get("fromName") + " -> you] " + text);
        tell(event);
        return Map.of("ok", true, "at", at);
    }

    private static Map<String, Object> event(String kind, UUID from, UUID to) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("kind", kind);
        event.put("from", from.toString());
        event.put("fromName", Bukkit.getOfflinePlayer(from).getName());
        event.put("to", to.toString());
        event.put("toName", Bukkit.getOfflinePlayer(to).getName());
        event.put("at", System.currentTimeMillis());
        return event;
    }

    private void tell(Map<String, Object> event) {
        Consumer<Map<String, Object>> l = listener;
        if (l != null) l.accept(event);
    }

    private static boolean friends(JsonObject data, UUID a, UUID b) {
        for (JsonElement e : data.getAsJsonArray("friends")) {
            JsonObject f = e.getAsJsonObject();
            String x = f.get("a").getAsString();
            String y = f.get("b").getAsString();
            if (x.equals(a.toString()) && y.equals(b.toString()) || x.equals(b.toString()) && y.equals(a.toString())) return true;
        }
        return false;
    }

    private Path file() {
        return getDataFolder().toPath().resolve("friends.json");
    }

    private JsonObject data() {
        JsonObject data;
        try {
            data = JsonParser.parseString(Files.readString(file())).getAsJsonObject();
        } catch (IOException | RuntimeException missing) {
            data = new JsonObject();
        }
        if (!data.has("friends")) data.add("friends", new JsonArray());
        if (!data.has("messages")) data.add("messages", new JsonArray());
        return data;
    }

    private void save(JsonObject data) {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(data));
        } catch (IOException e) {
            getLogger().warning("Couldn't save " + file() + ": " + e);
        }
    }

    /** A uuid, or a player's name as the server knows it. */
    private static UUID player(String nameOrUuid) {
        UUID id = uuid(nameOrUuid);
        return id != null ? id : Bukkit.getOfflinePlayer(nameOrUuid).getUniqueId();
    }

    private static UUID uuid(Object o) {
        try {
            return UUID.fromString(String.valueOf(o));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
