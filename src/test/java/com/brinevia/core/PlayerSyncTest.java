/*
 * The player sync's cycles on player files written here: a backfill whose list shrank under its
 * cursor, and a delta with more changed players than one request holds.
 */
package com.brinevia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerSyncTest {

    @TempDir Path dir;

    /**
     * Each body handed to the sender is kept here in order, so the tests can read what would have
     * been posted.
     */
    private final List<String> bodies = new ArrayList<>();

    private PlayerSync.Sources players(int count) throws Exception {
        Path data = Files.createDirectories(dir.resolve("world/playerdata"));
        // new UUID(0, i) gives each file a distinct id; the files stay empty.
        for (int i = 0; i < count; i++) Files.writeString(data.resolve(new UUID(0, i) + ".dat"), "");
        // The nulls fill sources these cycles leave unused, and names are made from each id's low
        // bits, such as "P3" for new UUID(0, 3).
        return new PlayerSync.Sources(new PlayerFiles(data.toFile()), new StatsFiles(dir.resolve("stats").toFile()),
                new AdvancementFiles(dir.resolve("advancements").toFile()), dir.toFile(), null, null, null, null,
                uuid -> "P" + uuid.getLeastSignificantBits());
    }

    private PlayerSync.Outcome run(PlayerSync.Sources sources, PlayerSyncState state) {
        // The sender ignores the path and only records the body.
        return PlayerSync.run(sources, state, (path, body) -> bodies.add(body));
    }

    @Test
    void aBackfillWhoseFilesAgedOutUnderItsCursorCompletes() throws Exception {
        PlayerSyncState state = new PlayerSyncState(dir.toFile(), Logger.getAnonymousLogger());
        state.currentSyncId();
        // The cursor is moved to 3 while only one player file will exist, so it already lies past
        // the end of the list.
        state.advance(3);
        // With nothing left under the cursor, the run ends the backfill instead of stalling.
        assertEquals(PlayerSync.Outcome.BACKFILL_COMPLETE, run(players(1), state));
        assertTrue(state.isComplete());
        // The single posted body marks the backfill complete.
        assertTrue(bodies.getFirst().contains("\"complete\":true"));
    }

    @Test
    void aDeltaShipsEveryChangedPlayerAcrossRequests() throws Exception {
        PlayerSyncState state = new PlayerSyncState(dir.toFile(), Logger.getAnonymousLogger());
        state.currentSyncId();
        // Marking the backfill complete a minute ago makes the run a delta, and the files written
        // just after all count as changed.
        state.markComplete(System.currentTimeMillis() - 60_000);
        assertEquals(PlayerSync.Outcome.DELTA, run(players(PlayerSync.CHUNK + 1), state));
        // Splitting on "uuid" gives one more piece than there are matches, hence the minus one;
        // CHUNK + 1 players means they had to span more than one request.
        assertEquals(PlayerSync.CHUNK + 1, String.join("", bodies).split("\"uuid\"").length - 1);
    }
}
