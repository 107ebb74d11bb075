/*
 * Starts one server shared by every test, with data files for Plan, PlaceholderAPI, Towny,
 * Factions, Jobs, AuraSkills, Quests and VotingPlugin. It then checks the bodies the plug-in posts
 * to the site's ingest paths. start writes every file, the site's pull.json and the icon before
 * Stage.start, as Stage requires. Tests read posts by index with Stage.post, which waits up to 60
 * seconds, and firstPost walks the indices until one matches. Only the status test joins or quits
 * a player, and it tells later posts apart from the first one. stop deletes the icon even if
 * closing the server fails.
 */
package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 3, 5, 6, 7 and 8 on one server: status, status history and icon, directory, progression, votes. */
class SiteFeedsTest {

    private static final String STEVE = "8667ba71-b85a-4004-af54-457a9734eed7";
    private static final String ALEX = "069a79f4-44e9-4726-a5be-fca90e38aaf5";
    /** ServerIcon reads server-icon.png in the working directory, as a server's root is. */
    private static final Path ICON = Path.of("server-icon.png");
    /**
     * Shared by all tests; it stays null if start fails before making it, which stop checks.
     */
    private static Stage stage;
    /**
     * Kept so the icon post can be checked against the hash and base64 of these exact bytes.
     */
    private static byte[] icon;

    @BeforeAll
    static void start() throws Exception {
        stage = new Stage("ebk_abcdefgh12", "Plan", "PlaceholderAPI", "Towny", "Factions", "Jobs", "AuraSkills",
                "Quests", "VotingPlugin");
        // only a join or quit posts the status between the first one and this long interval
        stage.setting("interval-seconds", 300);
        // Both players are known by name and uuid, with an expiry far ahead.
        Stage.put(stage.root, "usercache.json", ("[{'name':'Steve','uuid':'" + STEVE + "','expiresOn':'2099-01-01 00:00:00 +0000'},"
                + "{'name':'Alex','uuid':'" + ALEX + "','expiresOn':'2099-01-01 00:00:00 +0000'}]").replace('\'', '"'));
        // Two empty player files, set against Plan's three users here in the everSeen check.
        Stage.put(stage.root, "world/playerdata/" + STEVE + ".dat", "");
        Stage.put(stage.root, "world/playerdata/" + ALEX + ".dat", "");
        // Server 1 has three tps rows, the last with -1 tps, plus three users; server 2 has one
        // row and one user. The history test expects only server 1's rows, with 19.5 as 19.50,
        // 21.0 as 20.00 and -1 as null, and everSeen 3.
        Stage.put(stage.root, "plugins/Plan/seed.sql", "INSERT INTO plan_servers (id, uuid, name) VALUES (1, '" + STEVE + "', 'Here'),"
                + " (2, '" + ALEX + "', 'Elsewhere');\nINSERT INTO plan_tps (server_id, date, tps, players_online) VALUES"
                + " (1, 1700000000000, 19.5, 3), (1, 1700000060000, 21.0, 4), (2, 1700000090000, 20.0, 9),"
                + " (1, 1700000120000, -1, 2);\nINSERT INTO plan_user_info (user_id, server_id, registered) VALUES"
                + " (7, 1, 0), (8, 1, 0), (9, 1, 0), (10, 2, 0);\n");
        // The value carries a & colour code, which the placeholders post must strip to "Brine
        // Survival".
        Stage.put(stage.root, "plugins/PlaceholderAPI/placeholders.yml", "values:\n  server_name: '&aBrine Survival'\n");
        // Riverside has two residents and two townblocks and belongs to Avalon, which the
        // directory test reads back as "Riverside/Steve/2/2/Avalon".
        Stage.put(stage.root, "plugins/Towny/towny.yml", "players:\n  Steve: " + STEVE + "\n  Alex: " + ALEX + "\ntowns:\n  Riverside:\n"
                + "    mayor: Steve\n    residents: [Steve, Alex]\n    townblocks: ['world;0;0', 'world;0;1']\n"
                + "nations:\n  Avalon:\n    capital: Riverside\n    towns: [Riverside]\n");
        Stage.put(stage.root, "plugins/Factions/factions.yml", "players:\n  Alex: " + ALEX + "\nfactions:\n  Dragons:\n    admin: Alex\n"
                + "    members: [Alex]\n    power: 20.5\n");
        // Alex is Miner 30 and Woodcutter 3 and Steve is Miner 12, so the jobs:Miner board lists
        // Alex first.
        Stage.put(stage.root, "plugins/Jobs/data.yml", "jobs: [Miner, Woodcutter]\nplayers:\n  " + STEVE + ": {name: Steve, jobs: {Miner: 12}}\n  "
                + ALEX + ": {name: Alex, jobs: {Miner: 30, Woodcutter: 3}}\n");
        // Only Steve has a mining level, so auraskills:mining lists Steve alone.
        Stage.put(stage.root, "plugins/AuraSkills/users.yml", "users:\n  " + STEVE + ": {mining: 7}\n");
        Stage.put(stage.root, "plugins/Quests/data.yml", "players:\n  " + ALEX + ": {completed: [Tutorial, Lost Sheep]}\n");
        // Alex has no weekly or daily count, so those windows list only Steve, and Alex's 15 puts
        // him above Steve's 9 in monthly.
        Stage.put(stage.root, "plugins/VotingPlugin/data.yml", "players:\n  " + STEVE + ": {name: Steve, alltime: 40, monthly: 9, weekly: 3,"
                + " daily: 1}\n  " + ALEX + ": {name: Alex, alltime: 12, monthly: 15}\n");
        // Of two placeholders and five boards asked for, only %server_name% and three boards
        // appear in the posts; %nope%, jobs:Nope and none:x are left out.
        Files.writeString(stage.site.resolve("pull.json"), "{\"placeholders\":[\"%server_name%\",\"%nope%\"],"
                + "\"progressionBoards\":[\"jobs:Miner\",\"auraskills:mining\",\"quests:completed\",\"jobs:Nope\",\"none:x\"]}");
        // A blank 4 by 4 PNG, written where the server's working directory will look for
        // server-icon.png.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        icon = png.toByteArray();
        Files.write(ICON, icon);
        stage.start();
    }

    @AfterAll
    static void stop() throws IOException {
        // The finally clause removes the icon from the working directory even if closing the
        // server throws.
        try {
            if (stage != null) stage.close();
        } finally {
            Files.deleteIfExists(ICON);
        }
    }

    @Test
    void theStatusGoesOutOnItsIntervalAndSoonAfterAJoinOrQuit() throws Exception {
        // The first status post comes before any join, so its count is 0.
        JsonObject first = stage.post("status", 0);
        assertEquals(0, first.get("count").getAsInt(), first.toString());
        // The 5 second bound, far below the 300 second interval, shows this post was set off by
        // the join.
        long joined = System.currentTimeMillis();
        stage.console("join Alex " + ALEX);
        JsonObject online = firstPost("status", s -> s.get("count").getAsInt() == 1);
        assertTrue(System.currentTimeMillis() - joined < 5_000, "status after the join came late");
        assertEquals("[{\"name\":\"Alex\",\"uuid\":\"" + ALEX + "\"}]", online.getAsJsonArray("players").toString());
        long left = System.currentTimeMillis();
        stage.console("quit Alex");
        // The first post also has count 0, so the equality check keeps firstPost from returning it
        // as the post after the quit.
        firstPost("status", s -> s.get("count").getAsInt() == 0 && !s.equals(first));
        assertTrue(System.currentTimeMillis() - left < 5_000, "status after the quit came late");
    }

    @Test
    void planHistoryOfThisServerAndTheIconAreSent() throws Exception {
        // Only server 1's three rows come back, ordered by time, with tps at two decimals, 21.0
        // sent as 20.00 and -1 as null.
        JsonObject history = stage.post("status-history", 0);
        assertEquals("{\"points\":[{\"at\":1700000000000,\"players\":3,\"tps\":19.50},{\"at\":1700000060000,\"players\":4,"
                + "\"tps\":20.00},{\"at\":1700000120000,\"players\":2,\"tps\":null}]}", history.toString());
        // two player files, but Plan has seen three players here
        assertEquals(3, stage.post("status", 0).get("everSeen").getAsInt());
        JsonObject sent = stage.post("icon", 0);
        // The hash is the hex SHA-256 of the PNG bytes, and png is those same bytes in base64.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(icon)), sent.get("hash").getAsString());
        assertEquals(Base64.getEncoder().encodeToString(icon), sent.get("png").getAsString());
    }

    @Test
    void theDirectoryHasThePlaceholdersTheTownsAndEveryMembership() throws Exception {
        // %nope% has no value, so it is missing from values rather than sent empty.
        assertEquals("{\"values\":{\"%server_name%\":\"Brine Survival\"}}", stage.post("placeholders", 0).toString());
        JsonObject towns = stage.post("towns", 0);
        JsonObject town = towns.getAsJsonArray("sources").get(0).getAsJsonObject();
        assertEquals("town", town.get("noun").getAsString());
        JsonObject riverside = town.getAsJsonArray("entries").get(0).getAsJsonObject();
        // Joins five fields into one string so a single assertion shows the whole town.
        assertEquals("Riverside/Steve/2/2/Avalon", riverside.get("name").getAsString() + "/" + riverside.get("leader").getAsString()
                + "/" + riverside.get("residents") + "/" + riverside.get("claims") + "/" + riverside.get("nation").getAsString());
        assertTrue(towns.toString().contains("{\"noun\":\"faction\",\"entries\":[{\"name\":\"Dragons\",\"leader\":\"Alex\""),
                towns.toString());
        JsonObject players = stage.post("memberships", 0).getAsJsonObject("players");
        // Steve has no faction, so his entry has no faction key at all.
        assertEquals(JsonParser.parseString("{'town':'Riverside','nation':'Avalon','job':'Miner'}"), players.get(STEVE));
        assertEquals(JsonParser.parseString("{'town':'Riverside','nation':'Avalon','faction':'Dragons','job':'Miner'}"),
                players.get(ALEX));
    }

    @Test
    void progressionHasTheBoardsTheSiteTurnedOnRankedHighestFirst() throws Exception {
        // Each board is ranked highest first, and quests:completed counts Alex's two finished
        // quests as level 2.
        assertEquals("{\"boards\":{\"jobs:Miner\":[{\"username\":\"Alex\",\"level\":30},{\"username\":\"Steve\",\"level\":12}],"
                + "\"auraskills:mining\":[{\"username\":\"Steve\",\"level\":7}],"
                + "\"quests:completed\":[{\"username\":\"Alex\",\"level\":2}]}}", stage.post("progression", 0).toString());
    }

    @Test
    void votesHaveTheAllTimeTopAndEachWindow() throws Exception {
        String steve = "{\"name\":\"Steve\",\"uuid\":\"" + STEVE + "\",\"votes\":";
        String alex = "{\"name\":\"Alex\",\"uuid\":\"" + ALEX + "\",\"votes\":";
        String allTime = "[" + steve + "40}," + alex + "12}]";
        // The all-time list is sent both as voters and as the alltime window.
        assertEquals("{\"voters\":" + allTime + ",\"windows\":{\"alltime\":" + allTime + ",\"monthly\":[" + alex + "15},"
                + steve + "9}],\"weekly\":[" + steve + "3}],\"daily\":[" + steve + "1}]}}", stage.post("votes", 0).toString());
    }

    /** The first body posted to the path that matches, waiting as {@link Stage#post} does for each. */
    private static JsonObject firstPost(String path, Predicate<JsonObject> matching) throws Exception {
        // This loop has no bound of its own: Stage.post throws an AssertionError after 60 seconds
        // without an n-th post, and that ends it.
        for (int n = 0; ; n++) {
            JsonObject body = stage.post(path, n);
            if (matching.test(body)) return body;
        }
    }

}
