/*
 * Builds one server shared by both tests, with fixture files for vanilla stats, Vault, LuckPerms,
 * mcMMO, CMI and Plan. It then checks the players sync and each board feed the plugin posts to the
 * site. start writes every fixture before stage.start() and waits until the first players sync is
 * kept. That way the tests only read bodies that have already been posted. The assertions show how
 * figures from several sources are merged and which source wins for each board.
 */
package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Alex has vanilla files, Bob only CMI's playtime, Cara only Plan's; Alex and Bob have Vault accounts and mcMMO skills, and Plan saw Alex play. */
class PlayersTest {

    private static final String ALEX = "069a79f4-44e9-4726-a5be-fca90e38aaf5";
    private static final String BOB = "853c80ef-3c37-49fd-aa49-938b674adae6";
    private static final String CARA = "ca4a0000-0000-4000-8000-000000000002";
    /**
     * One server for the whole class, so the LuckPerms command in one test changes what later
     * groups posts contain.
     */
    private static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        stage = new Stage("ebk_abcdefgh12", "Vault", "mcMMO", "CMI", "Plan", "LuckPerms");
        // The usercache names all three players so ids can be turned into usernames; the far-off
        // expiry keeps every entry valid.
        Stage.put(stage.root, "usercache.json", "[{'name':'Alex','uuid':'" + ALEX + "','expiresOn':'2099-01-01 00:00:00 +0000'},"
                + "{'name':'Bob','uuid':'" + BOB + "','expiresOn':'2099-01-01 00:00:00 +0000'},"
                + "{'name':'Cara','uuid':'" + CARA + "','expiresOn':'2099-01-01 00:00:00 +0000'}]");
        // Empty playerdata files make each of the three players known, though only Alex gets stats
        // and advancements.
        Stage.put(stage.root, "world/playerdata/" + ALEX + ".dat", "");
        Stage.put(stage.root, "world/playerdata/" + BOB + ".dat", "");
        Stage.put(stage.root, "world/playerdata/" + CARA + ".dat", "");
        // 72000 play_time ticks at 20 ticks a second is 3600 seconds, the 60 playtime minutes
        // asserted for Alex.
        Stage.put(stage.root, "world/stats/" + ALEX + ".json", "{'stats':{'minecraft:custom':{'minecraft:play_time':72000,'minecraft:deaths':9}}}");
        // Three advancements are done, but the one under recipes/ is expected not to count, which
        // gives the 2 asserted.
        Stage.put(stage.root, "world/advancements/" + ALEX + ".json", "{'minecraft:story/mine_stone':{'criteria':{'a':'2025-01-02 10:00:00 +0000'},'done':true},"
                + "'minecraft:story/smelt_iron':{'criteria':{'a':'2025-01-03 10:00:00 +0000'},'done':true},"
                + "'minecraft:recipes/misc/bread':{'criteria':{'a':'2025-01-03 10:00:00 +0000'},'done':true}}");
        // Alex's 1250.5 outranks Bob's 10, which is why Alex is first on the economy board.
        Stage.put(stage.root, "plugins/Vault/vault.yml", "currency: {singular: Dollar, plural: Dollars}\naccounts:\n"
                + "  Alex: {uuid: " + ALEX + ", balance: 1250.5}\n  Bob: {balance: 10}\n");
        // with LuckPerms installed, Vault's groups are LuckPerms'
        Stage.put(stage.root, "plugins/LuckPerms/users.yml", "users:\n  " + ALEX + ": {name: Alex, primary: admin, groups: [admin, member]}\n"
                + "  " + BOB + ": {name: Bob, primary: member, groups: [member]}\n");
        // The power level asserted is the sum of a player's skills: Alex 120, Bob 30 + 5 = 35.
        Stage.put(stage.root, "plugins/mcMMO/data.yml", "players:\n  " + ALEX + ": {name: Alex, skills: {MINING: 120}}\n"
                + "  " + BOB + ": {name: Bob, skills: {MINING: 30, WOODCUTTING: 5}}\n");
        // 7200000 milliseconds is 120 minutes, Bob's board figure. The players sync still gives
        // Bob a null playtime.
        Stage.put(stage.root, "plugins/CMI/data.yml", "players:\n  " + BOB + ": {totalPlayTime: 7200000}\n");
        long now = System.currentTimeMillis();
        // user_id 1 and 2 follow the users' insert order, Alex then Cara. Alex's session runs from
        // 50 to 10 minutes ago, 40 minutes. Cara's runs from 30 to 10 minutes ago, 20 minutes,
        // which is her playtime board figure.
        Stage.put(stage.root, "plugins/Plan/seed.sql", "INSERT INTO plan_servers (uuid, name) VALUES ('5a1e0000-0000-4000-8000-000000000001', 'Server');\n"
                + "INSERT INTO plan_users (uuid, name, registered) VALUES ('" + ALEX + "', 'Alex', 1700000000000);\n"
                + "INSERT INTO plan_users (uuid, name, registered) VALUES ('" + CARA + "', 'Cara', 1700000000000);\n"
                + "INSERT INTO plan_sessions (user_id, server_id, session_start, session_end) VALUES (1, 1, "
                + (now - 50 * 60_000) + ", " + (now - 10 * 60_000) + ");\n"
                + "INSERT INTO plan_sessions (user_id, server_id, session_start, session_end) VALUES (2, 1, "
                + (now - 30 * 60_000) + ", " + (now - 10 * 60_000) + ");\n");
        // Alex had 4 deaths when this month's board began
        Stage.put(stage.root, "plugins/BrineVia/data/baselines.json", "{'DEATHS@monthly':{'period':'" + YearMonth.now() + "','since':123,"
                + "'values':{'" + ALEX + "':4}}}");
        // Asks for an all-time and a monthly DEATHS board, and for MINING and POWER_LEVEL skill
        // boards.
        Stage.put(stage.root, "site/pull.json", "{'statBoards':['DEATHS','DEATHS@monthly'],'mcmmoSkills':['MINING','POWER_LEVEL']}");
        stage.start();
        // the site keeps every player it is sent
        stage.post("players", 0);
        // Waiting for the plugin to log that all three players were sent and kept stops the tests
        // racing the first sync.
        stage.await("3 sent\\. BrineVia kept 3 ");
    }

    @AfterAll
    static void stop() throws IOException {
        stage.close();
    }

    @Test
    void everyPlayerIsSentWithTheirFigures() throws Exception {
        JsonObject sync = stage.post("players", 0);
        assertTrue(sync.get("complete").getAsBoolean());
        JsonObject alex = row(sync.getAsJsonArray("players"), ALEX);
        assertEquals("admin", alex.get("rank").getAsString());
        // 60 comes from the vanilla ticks, not from Alex's 40-minute Plan session.
        assertEquals(60, alex.get("playtimeMinutes").getAsInt());
        assertEquals(2, alex.get("advancements").getAsInt());
        assertEquals(9, alex.getAsJsonObject("stats").get("minecraft:deaths").getAsInt());
        assertEquals(120, alex.get("mcmmoPowerLevel").getAsInt());
        assertEquals(1250.5, alex.get("balance").getAsDouble());
        assertEquals(120, alex.getAsJsonObject("mcmmoSkills").get("MINING").getAsInt());
        JsonObject bob = row(sync.getAsJsonArray("players"), BOB);
        assertEquals("member", bob.get("rank").getAsString());
        // Bob has no vanilla stats, and his CMI time is not used in this sync, so his playtime is
        // JSON null.
        assertTrue(bob.get("playtimeMinutes").isJsonNull());
        assertEquals(35, bob.get("mcmmoPowerLevel").getAsInt());
    }

    @Test
    void eachBoardIsRankedFromItsSource() throws Exception {
        // The players are ordered by minutes, highest first: Bob 120, Alex 60, Cara 20.
        JsonObject playtime = stage.post("playtime", 0);
        // a vanilla figure is kept over Plan's (Alex), CMI's is next (Bob), Plan's all-time figure last (Cara)
        assertEquals("[{\"uuid\":\"" + BOB + "\",\"username\":\"Bob\",\"playtimeMinutes\":120},{\"uuid\":\"" + ALEX
                + "\",\"username\":\"Alex\",\"playtimeMinutes\":60},{\"uuid\":\"" + CARA
                + "\",\"username\":\"Cara\",\"playtimeMinutes\":20}]", playtime.get("players").toString());
        // The top monthly figure is Alex's 40-minute Plan session, not his 60 all-time minutes.
        assertEquals(40, playtime.getAsJsonObject("windows").getAsJsonArray("monthly").get(0).getAsJsonObject().get("playtimeMinutes").getAsInt());

        JsonObject economy = stage.post("economy", 0);
        assertEquals("Dollars", economy.get("currency").getAsString());
        assertEquals(1250.5, economy.getAsJsonArray("players").get(0).getAsJsonObject().get("balance").getAsDouble());

        JsonObject skills = stage.post("mcmmo", 0).getAsJsonObject("skills");
        // Only players with a MINING level appear, highest first: Alex 120, then Bob 30.
        assertEquals("[{\"username\":\"Alex\",\"level\":120},{\"username\":\"Bob\",\"level\":30}]", skills.get("MINING").toString());
        // On the power-level board, Bob's 35 comes second to Alex's 120.
        assertEquals("Bob", skills.getAsJsonArray("POWER_LEVEL").get(1).getAsJsonObject().get("username").getAsString());

        JsonObject stats = stage.post("stats", 0);
        assertEquals(9, row(stats.getAsJsonObject("stats").getAsJsonArray("DEATHS"), ALEX).get("value").getAsInt());
        // The monthly value is current deaths minus the baseline stored for this month: 9 − 4 = 5.
        assertEquals(5, row(stats.getAsJsonObject("stats").getAsJsonArray("DEATHS@monthly"), ALEX).get("value").getAsInt());
        // since is carried over unchanged from the baseline file's 123.
        assertEquals(123, stats.getAsJsonObject("since").get("DEATHS@monthly").getAsLong());

        JsonObject groups = stage.post("groups", 0);
        assertEquals("[\"admin\",\"member\"]", row(groups.getAsJsonArray("players"), ALEX).get("groups").toString());
        // a LuckPerms change sends the groups again before the next sweep
        stage.console("lp user Alex parent add vip");
        // Index 1 is the groups body sent after the console command, and it now ends with vip.
        assertEquals("[\"admin\",\"member\",\"vip\"]", row(stage.post("groups", 1).getAsJsonArray("players"), ALEX).get("groups").toString());

        JsonObject advancements = stage.post("advancements", 0);
        assertEquals(2, row(advancements.getAsJsonArray("players"), ALEX).get("completed").getAsInt());
    }

    /**
     * Returns the first element whose uuid matches. If none does, the test fails with the whole
     * array.
     */
    private static JsonObject row(JsonArray rows, String uuid) {
        for (JsonElement row : rows) {
            if (row.getAsJsonObject().get("uuid").getAsString().equals(uuid)) return row.getAsJsonObject();
        }
        throw new AssertionError("No " + uuid + " in " + rows);
    }

}
