/*
 * The readers of the world on disk: stats, advancements, player data, the user cache and the
 * vanilla ban list, each on tiny files written here.
 */
package com.brinevia.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskReadersTest {

    @TempDir Path dir;

    private static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");

    @Test
    void statsFilesReadCountersTotalsAndTheOlderPlaytimeName() throws Exception {
        Path second = Files.createDirectories(dir.resolve("b/players/stats"));
        // Only "b" has a players/stats folder, so locate passes over "a" and returns that folder.
        assertEquals(second.toFile(), StatsFiles.locate(List.of(dir.resolve("a").toFile(), dir.resolve("b").toFile())));
        Files.writeString(second.resolve(A + ".json"), "{\"stats\":{\"minecraft:custom\":"
                + "{\"minecraft:play_one_minute\":2500},\"minecraft:mined\":{\"minecraft:stone\":3,\"minecraft:dirt\":4}}}");
        // B's file is cut off mid-document, so reading it must give null rather than throw.
        Files.writeString(second.resolve(B + ".json"), "{\"stats\":");
        // A file not named by a UUID, which must not be taken for a player.
        Files.writeString(second.resolve("notes.json"), "{}");
        StatsFiles stats = new StatsFiles(second.toFile());

        // The older play_one_minute counter is still found; 2500 of it comes out as 2 whole
        // minutes.
        assertEquals(2L, stats.playtimeMinutes(A));
        // The total sums every entry of the category: 3 stone plus 4 dirt is 7.
        assertEquals(7L, stats.total(A, "minecraft:mined"));
        // A category missing from the file gives null, not zero.
        assertNull(stats.total(A, "minecraft:crafted"));
        assertNull(stats.stat(B, StatsFiles.CUSTOM, StatsFiles.PLAY_TIME));
        // Both UUID-named files count as known, B's broken one included, while notes.json does
        // not.
        assertEquals(2, stats.knownPlayers().size());
    }

    @Test
    void advancementsCountDoneNonRecipeEntries() throws Exception {
        Path adv = Files.createDirectories(dir.resolve("advancements"));
        Files.writeString(adv.resolve(A + ".json"), "{"
                + "\"minecraft:story/mine_stone\":{\"criteria\":{\"a\":\"2024-01-02 10:00:00 +0000\"},\"done\":true},"
                + "\"minecraft:story/smelt_iron\":{\"criteria\":{\"a\":\"2024-01-03 10:00:00 +0000\","
                + "\"b\":\"2024-01-05 10:00:00 +0000\"},\"done\":true},"
                + "\"minecraft:recipes/misc/stick\":{\"criteria\":{\"a\":\"2024-01-01 09:00:00 +0000\"},\"done\":true},"
                + "\"minecraft:story/enter_the_nether\":{\"criteria\":{},\"done\":false},"
                + "\"DataVersion\":3700}");
        AdvancementFiles files = new AdvancementFiles(AdvancementFiles.locate(List.of(dir.toFile())));

        AdvancementFiles.Progress p = files.read(A);
        // Only done, non-recipe entries count: mine_stone and smelt_iron make 2, while
        // enter_the_nether is not done and DataVersion is no advancement.
        assertEquals(2, p.completed);
        // The latest time is taken over every criterion, so smelt_iron's second criterion on the
        // 5th wins over its first.
        assertEquals(java.time.Instant.parse("2024-01-05T10:00:00Z").toEpochMilli(), p.latestAt);
        // the recipe still counts towards when the player started
        assertEquals(java.time.Instant.parse("2024-01-01T09:00:00Z").toEpochMilli(), p.earliestAt);
        // B has no advancements file, which gives null.
        assertNull(files.read(B));
    }

    @Test
    void playerFilesAreNewestFirst() throws Exception {
        Path data = Files.createDirectories(dir.resolve("playerdata"));
        Files.writeString(data.resolve(A + ".dat"), "");
        Files.writeString(data.resolve(B + ".dat"), "");
        // notes.dat has no UUID name and must be left out of the ids.
        Files.writeString(data.resolve("notes.dat"), "");
        Files.setLastModifiedTime(data.resolve(A + ".dat"), FileTime.fromMillis(100_000));
        Files.setLastModifiedTime(data.resolve(B + ".dat"), FileTime.fromMillis(300_000));
        PlayerFiles files = new PlayerFiles(PlayerFiles.locate(List.of(dir.toFile())));

        // B's file was modified later (300000 ms against 100000), so it comes first.
        assertArrayEquals(new UUID[] {B, A}, files.orderedIds());
        // strictly after: a file written at the instant given doesn't count
        assertEquals(List.of(B), files.savedSince(100_000));
    }

    @Test
    void userCacheSkipsBadRowsAndAsksTheFallback() throws Exception {
        Path cache = dir.resolve("usercache.json");
        Files.writeString(cache, "[{\"uuid\":\"" + A + "\",\"name\":\"Alex\"},{\"uuid\":\"nope\",\"name\":\"X\"},"
                + "{\"name\":\"NoId\"},7]");
        UserCache names = UserCache.read(cache.toFile());
        // The rows with a bad uuid, with no uuid, and the bare number are all skipped, leaving
        // Alex alone.
        assertEquals(1, names.size());
        assertEquals("Alex", names.nameOf(A));
        assertNull(names.nameOf(B));
        // orAsk consults the fallback for an id the cache lacks.
        assertEquals("Bo", names.orAsk(id -> "Bo").nameOf(B));
        // An empty answer from the fallback counts as no name.
        assertNull(names.orAsk(id -> "").nameOf(B));
    }

    @Test
    void banFilesKeepLiveBansNewestFirst() throws Exception {
        Files.writeString(dir.resolve("banned-players.json"), "["
                + "{\"uuid\":\"" + A + "\",\"name\":\"Alex\",\"created\":\"2024-01-01 10:00:00 +0000\","
                + "\"source\":\"\u00a7cServer\",\"expires\":\"forever\",\"reason\":\"\u00a7aGrief\u00a7\"},"
                + "{\"uuid\":\"" + B + "\",\"name\":\"Bo\",\"created\":\"2024-02-01 10:00:00 +0000\","
                + "\"source\":\"Mod\",\"expires\":\"2999-01-01 00:00:00 +0000\",\"reason\":\"Spam\"},"
                + "{\"name\":\"Old\",\"created\":\"2020-01-01 10:00:00 +0000\",\"expires\":\"2020-02-01 00:00:00 +0000\"},"
                + "{\"uuid\":\"x\",\"name\":\"\"}]");
        // The limit of 10 is above the entry count, so no ban is cut here.
        List<Punishment> bans = BanFiles.read(dir.toFile(), 10, Logger.getAnonymousLogger());

        // The third entry expired in 2020 and the last has neither a usable uuid nor a name, so
        // two bans remain.
        assertEquals(2, bans.size());
        // Bo's ban has an expiry date, making it a tempban, and its later creation date puts it
        // first.
        assertEquals("tempban", bans.get(0).type);
        assertEquals("Bo", bans.get(0).name);
        assertEquals("ban", bans.get(1).type);
        // An expiry of "forever" reads as no expiry time.
        assertNull(bans.get(1).expiresAt);
        // codes go; a trailing section sign stays
        assertEquals("Grief\u00a7", bans.get(1).reason);
        // The source becomes the actor with its colour code stripped.
        assertEquals("Server", bans.get(1).actor);
        // A limit of 1 keeps only the newest ban.
        assertEquals(1, BanFiles.read(dir.toFile(), 1, Logger.getAnonymousLogger()).size());
    }
}
