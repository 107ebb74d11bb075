/*
 * Starts a server with LiteBans enabled and checks three punishments posts. The first is a full
 * vanilla post built from banned-players.json. The second is an incremental LiteBans post of the
 * ban and unban made from the console after start. The third is a full history sent by the
 * console's /brinevia sync, which a non-operator is refused. Because sync.properties marks the
 * history as already sent, startup sends no LiteBans history, so index 1 holds only the queued
 * changes.
 */
package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PunishmentsTest {

    private static final String NOTCH = "069a79f4-44e9-4726-a5be-fca90e38aaf5";
    private static final String STEVE = "8667ba71-b85a-4004-af54-457a9734eed7";

    @Test
    void bansArePushedLiteBansChangesQueuedAndSyncSendsTheWholeHistory() throws Exception {
        try (Stage stage = new Stage("ebk_abcdefgh12", "LiteBans")) {
            stage.setting("litebans.enabled", true);
            // names come from the newest 4 × 2 history rows
            stage.setting("punishments-sync-limit", 2);
            // The vanilla ban list names Notch's id Griefer, and that name is what the vanilla
            // post carries.
            Stage.put(stage.root, "banned-players.json", "[{'uuid':'" + NOTCH + "','name':'Griefer','created':'2024-05-01 10:00:00 +0000',"
                    + "'source':'Server','expires':'forever','reason':'Griefing'}]");
            Stage.put(stage.root, "usercache.json", "[{'name':'Steve','uuid':'" + STEVE + "','expiresOn':'2099-01-01 00:00:00 +0000'}]");
            // Ten history rows with a limit of 2 means only the newest eight are read. The first
            // row, Notch, drops out, and the newest, Notchy, names the mute.
            Stage.put(stage.root, "plugins/LiteBans/seed.sql", "INSERT INTO litebans_history (name, uuid) VALUES ('Notch', '" + NOTCH + "'), ('A', 'a'), ('B', 'b'), ('C', 'c'),"
                    + " ('D', 'd'), ('E', 'e'), ('F', 'f'), ('G', 'g'), ('H', 'h'), ('Notchy', '" + NOTCH + "');\n"
                    + "INSERT INTO litebans_bans (uuid, reason, banned_by_name, time, until, active) VALUES ('" + NOTCH
                    + "', 'Old grief', 'Mod', 1700000000000, 0, FALSE);\n"
                    + "INSERT INTO litebans_mutes (uuid, reason, banned_by_name, time, until, active) VALUES ('" + NOTCH
                    + "', 'Caps', 'Mod', 1700000000000, 1900000000000, TRUE);\n");
            // the history went out before, so only what LiteBans tells of from now on is queued
            Stage.put(stage.root, "plugins/BrineVia/data/sync.properties", "punishments.synced=true\n");
            stage.start();
            // This ban follows the seeded inactive ban with id 1, so it gets id 2, shown as
            // litebans_bans:2.
            stage.console("litebans ban Steve Hacking");
            stage.console("litebans unban Steve");

            JsonObject vanilla = stage.post("punishments", 0);
            assertEquals("vanilla", vanilla.get("source").getAsString());
            assertTrue(vanilla.get("full").getAsBoolean());
            JsonObject griefer = vanilla.getAsJsonArray("punishments").get(0).getAsJsonObject();
            assertEquals("Griefer", griefer.get("name").getAsString());
            assertEquals("ban", griefer.get("type").getAsString());
            assertEquals("Griefing", griefer.get("reason").getAsString());

            // Index 1 carries only changes: the new ban under added, and the same externalId under
            // lifted after the unban.
            JsonObject queued = stage.post("punishments", 1);
            assertEquals("litebans", queued.get("source").getAsString());
            assertFalse(queued.get("full").getAsBoolean());
            JsonObject added = queued.getAsJsonArray("added").get(0).getAsJsonObject();
            assertEquals("Steve", added.get("name").getAsString());
            // Steve's uuid is known from usercache.json.
            assertEquals(STEVE, added.get("uuid").getAsString());
            assertEquals("Hacking", added.get("reason").getAsString());
            assertEquals("litebans_bans:2", added.get("externalId").getAsString());
            assertEquals("litebans_bans:2", queued.getAsJsonArray("lifted").get(0).getAsJsonObject().get("externalId").getAsString());

            stage.console("join Steve " + STEVE);
            stage.console("chat Steve /brinevia sync");
            // Steve is not an operator, so the player command is refused; the console run below
            // sends the history.
            stage.await("\\[Steve\\] <- You don't have permission");
            stage.console("brinevia sync");
            // Three rows: the two bans and the one mute.
            stage.await("Sent 3 punishments to BrineVia\\.");
            JsonObject history = stage.post("punishments", 2);
            assertTrue(history.get("history").getAsBoolean());
            JsonArray all = history.getAsJsonArray("punishments");
            // each table newest first, bans before mutes
            assertEquals("[litebans_bans:2, litebans_bans:1, litebans_mutes:1]",
                    all.asList().stream().map(row -> row.getAsJsonObject().get("externalId").getAsString()).toList().toString());
            // The Steve ban was lifted, so it is inactive.
            assertFalse(all.get(0).getAsJsonObject().get("active").getAsBoolean());
            // The seeded ban has until 0 and is a plain ban.
            assertEquals("ban", all.get(1).getAsJsonObject().get("type").getAsString());
            JsonObject mute = all.get(2).getAsJsonObject();
            // A mute with a nonzero until is a tempmute, and its expiresAt is that until value.
            assertEquals("tempmute", mute.get("type").getAsString());
            assertEquals("Notchy", mute.get("name").getAsString());
            assertEquals(1900000000000L, mute.get("expiresAt").getAsLong());
        }
    }

    /** Writes the file, a JSON one with ' for ". */
}
