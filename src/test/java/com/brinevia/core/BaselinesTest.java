/*
 * Windowed boards: the gain since a player was first seen this period, a drop that becomes the new
 * baseline, and baselines that survive a restart through baselines.json.
 */
package com.brinevia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaselinesTest {

    @TempDir Path dir;

    @Test
    void boardNamesSplitIntoStatAndWindow() {
        assertEquals("weekly", Baselines.windowOf("kills@ Weekly"));
        assertNull(Baselines.windowOf("kills@daily"));
        assertEquals("kills", Baselines.statOf("kills@daily"));
        assertEquals("mined/stone", Baselines.statOf("mined/stone@monthly"));
    }

    @Test
    void gainsAreMeasuredFromTheFirstSightingAndKeptOverARestart() {
        UUID p = UUID.randomUUID();
        Baselines first = new Baselines(dir.toFile(), Logger.getAnonymousLogger());
        assertNull(first.windowed("jump", Baselines.WEEKLY, p, 40));
        assertEquals(15L, first.windowed("jump", Baselines.WEEKLY, p, 55));
        // the same board by month is a separate period with its own baseline
        assertNull(first.windowed("jump", Baselines.MONTHLY, p, 55));
        first.save();

        Baselines again = new Baselines(dir.toFile(), Logger.getAnonymousLogger());
        assertEquals(20L, again.windowed("jump", Baselines.WEEKLY, p, 60));
        // a lower value is no gain; it becomes the baseline
        assertNull(again.windowed("jump", Baselines.WEEKLY, p, 30));
        assertEquals(5L, again.windowed("jump", Baselines.WEEKLY, p, 35));
    }

    @Test
    void periodsStartAtMidnightOnTheFirst() {
        long at = java.time.ZonedDateTime.of(2025, 3, 14, 15, 9, 26, 0, java.time.ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        assertEquals("2025-03", Baselines.periodKey(Baselines.MONTHLY, at));
        assertEquals(java.time.ZonedDateTime.of(2025, 3, 1, 0, 0, 0, 0, java.time.ZoneId.systemDefault())
                .toInstant().toEpochMilli(), Baselines.periodStart(Baselines.MONTHLY, at));
    }
}
