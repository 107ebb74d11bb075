/*
 * The feed bodies: the status document and the stats boards built from stats files on disk.
 */
package com.brinevia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FeedsTest {

    @TempDir Path dir;

    private static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");

    private static ServerBridge server(List<ServerBridge.OnlinePlayer> online) {
        return new ServerBridge() {
            public List<OnlinePlayer> onlinePlayers() { return online; }
            public int maxPlayers() { return 20; }
            public String minecraftVersion() { return "1.21.4"; }
            public String motd() { return "A \"quoted\"\nmotd\u0001"; }
            public boolean whitelistEnabled() { return false; }
            public Double tps() { return null; }
            public File playerDataDirectory() { return null; }
            public List<String> mods() { return java.util.Arrays.asList("foo|Foo Mod", null, "bar|Bar|1.0|x"); }
            public void runConsoleCommand(String command) {}
            public Logger logger() { return Logger.getAnonymousLogger(); }
        };
    }

    @Test
    void statusIsValidJsonAndHidesNamesWhenAsked() {
        List<ServerBridge.OnlinePlayer> online = List.of(new ServerBridge.OnlinePlayer(A, "Al\\ex"));
        JsonObject named = JsonParser.parseString(Feeds.status(server(online), true, null)).getAsJsonObject();
        assertEquals("Al\\ex", named.getAsJsonArray("players").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("A \"quoted\"\nmotd\u0001", named.get("motd").getAsString());
        assertEquals(-1, named.get("everSeen").getAsInt());
        assertTrue(named.get("tps").isJsonNull());
        assertEquals("0.16.0", named.get("pluginVersion").getAsString());
        // the mod count counts every entry; the list skips nulls and keeps a version holding '|'
        JsonObject mods = named.getAsJsonObject("mods");
        assertEquals(3, mods.get("count").getAsInt());
        assertEquals("Foo Mod", mods.getAsJsonArray("list").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("1.0|x", mods.getAsJsonArray("list").get(1).getAsJsonObject().get("version").getAsString());

        JsonObject counted = JsonParser.parseString(Feeds.status(server(online), false, null)).getAsJsonObject();
        assertEquals(0, counted.getAsJsonArray("players").size());
        assertEquals(1, counted.get("count").getAsInt());
    }

    @Test
    void statsBoardsRankPositiveValuesAndSkipEmptyBoards() throws Exception {
        Path stats = Files.createDirectories(dir.resolve("world/stats"));
        Files.writeString(stats.resolve(A + ".json"), "{\"stats\":{\"minecraft:custom\":"
                + "{\"minecraft:player_kills\":12,\"minecraft:deaths\":5,\"minecraft:jump\":3}}}");
        Files.writeString(stats.resolve(B + ".json"), "{\"stats\":{\"minecraft:custom\":"
                + "{\"minecraft:player_kills\":2,\"minecraft:jump\":9},\"minecraft:mined\":{\"minecraft:stone\":4}}}");
        Files.writeString(dir.resolve("usercache.json"),
                "[{\"uuid\":\"" + A + "\",\"name\":\"Alex\"},{\"uuid\":\"" + B + "\",\"name\":\"Bo\"}]");
        StatsFiles files = new StatsFiles(stats.toFile());
        UserCache names = UserCache.read(dir.resolve("usercache.json").toFile());

        String json = Feeds.stats(files, names, List.of(A, B), List.of("jump", "KD", "mined/stone", "fish_caught"), 1);
        JsonObject boards = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("stats");
        // highest first, cut to the limit
        JsonArray jump = boards.getAsJsonArray("jump");
        assertEquals(1, jump.size());
        assertEquals("Bo", jump.get(0).getAsJsonObject().get("username").getAsString());
        // 12 kills over 5 deaths is 240; 2 kills is under the default threshold of 5
        assertEquals(240, boards.getAsJsonArray("KD").get(0).getAsJsonObject().get("value").getAsLong());
        assertEquals(4, boards.getAsJsonArray("mined/stone").get(0).getAsJsonObject().get("value").getAsLong());
        assertFalse(boards.has("fish_caught"));

        assertFalse(Feeds.hasBoards(Feeds.stats(files, names, List.of(A), List.of("fish_caught"), 5)));
    }
}
