/*
 * Reads player statistics straight from the per-player JSON files a server writes, one file per
 * UUID. locate picks the directory from candidate roots. Each read method opens the player's file
 * afresh, counts the open in reads, and on any failure returns null or an empty map rather than
 * throwing. playtimeMinutes and total are built on stat and stats, and knownPlayers lists the
 * UUIDs that have a file.
 */
package com.brinevia.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reads playtime and other counters straight off a server's own
 * {@code <uuid>.json} stats files.
 *
 * <p>When no stats directory is found, it reports itself not
 * {@link #isUsable() usable} and every read comes back empty.
 */
public final class StatsFiles {

    public static final String PLAY_TIME = "minecraft:play_time";
    /** The older name of the same counter. */
    public static final String PLAY_TIME_LEGACY = "minecraft:play_one_minute";
    public static final String CUSTOM = "minecraft:custom";

    /**
     * May be null, in which case the instance is unusable and every read gives nothing.
     */
    private final File dir;

    /** How many stats files have been opened. */
    private long reads;

    public StatsFiles(File dir) { this.dir = dir; }

    /** Files opened since the object was made. */
    long reads() { return reads; }

    public boolean isUsable() {
        return dir != null && dir.isDirectory();
    }

    /**
     * Where the stats live: the first {@code stats} or {@code players/stats}
     * directory found under the given roots, in order, or {@code null}.
     */
    public static File locate(List<File> roots) {
        for (File root : roots) {
            if (root == null) continue;
            // Within one root, stats is tried before players/stats, and any directory found under
            // an earlier root wins over later roots.
            for (String candidate : new String[] { "stats", "players/stats" }) {
                File dir = new File(root, candidate);
                if (dir.isDirectory()) return dir;
            }
        }
        return null;
    }

    /** One counter off one player's file, read fresh; {@code null} when absent or unreadable. */
    public Long stat(UUID uuid, String category, String key) {
        if (!isUsable() || uuid == null) return null;
        File file = new File(dir, uuid + ".json");
        if (!file.isFile()) return null;
        try {
            reads++;
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Json.number follows the path stats, then category, then key.
            return Json.number(Json.object(text), "stats", category, key);
        } catch (Exception ignored) {
            // A half-written file, or not JSON at all.
            return null;
        }
    }

    /**
     * Several counters off one player's file with a single read.
     *
     * <p>{@code totals} names categories whose numeric counters are summed
     * into one value each; sums of zero are left out.
     */
    public Map<String, Long> stats(UUID uuid, String category, List<String> keys) {
        return stats(uuid, category, keys, Collections.<String>emptyList());
    }

    public Map<String, Long> stats(UUID uuid, String category, List<String> keys, List<String> totals) {
        Map<String, Long> out = new HashMap<String, Long>();
        // Nothing is opened when there is nothing to look up, so an empty request costs no file
        // read.
        if (!isUsable() || uuid == null || keys == null || totals == null
                || (keys.isEmpty() && totals.isEmpty())) return out;
        File file = new File(dir, uuid + ".json");
        if (!file.isFile()) return out;
        try {
            reads++;
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JsonObject document = Json.object(text);
            for (String key : keys) {
                Long value = Json.number(document, "stats", category, key);
                // A missing counter is absent from the map rather than mapped to null or zero.
                if (value != null) out.put(key, value);
            }
            // Totals go through the stats object directly, so every counter in the category is
            // summed whatever its name.
            JsonElement all = document.get("stats");
            if (all != null && all.isJsonObject()) {
                for (String total : totals) {
                    JsonElement counters =
                        all.getAsJsonObject().get(total);
                    if (counters == null || !counters.isJsonObject()) continue;
                    long sum = 0;
                    for (Map.Entry<String, JsonElement> e
                            : counters.getAsJsonObject().entrySet()) {
                        // Entries that are not numbers are skipped; numbers are taken as longs.
                        if (e.getValue().isJsonPrimitive()
                                && e.getValue().getAsJsonPrimitive().isNumber()) {
                            sum += e.getValue().getAsLong();
                        }
                    }
                    // Example: counters 3 and 4 give 7; a category summing to 0 is left out, the
                    // same as a missing one.
                    if (sum > 0) out.put(total, sum);
                }
            }
        } catch (Exception ignored) {}
        // If parsing fails partway, the counters gathered before the failure are still returned.
        return out;
    }

    /** The sum of every counter in a category, or {@code null} when there is none. */
    public Long total(UUID uuid, String category) {
        // Since keys is empty, the CUSTOM argument has no effect here; only the totals list
        // decides the result.
        return stats(uuid, CUSTOM, Collections.<String>emptyList(),
            Collections.singletonList(category)).get(category);
    }

    /** Playtime in whole minutes, or {@code null} when it was never counted. */
    public Long playtimeMinutes(UUID uuid) {
        Long ticks = stat(uuid, CUSTOM, PLAY_TIME);
        // The older name is tried only when the newer counter is absent, at the cost of a second
        // file read.
        if (ticks == null) ticks = stat(uuid, CUSTOM, PLAY_TIME_LEGACY);
        // Integer division drops any partial minute; 1,300 ticks gives 1.
        return ticks == null ? null : ticks / 1200L;   // 20 ticks a second, 60 seconds a minute
    }

    /** Everyone this server has a stats file for. */
    public List<UUID> knownPlayers() {
        List<UUID> out = new ArrayList<UUID>();
        if (!isUsable()) return out;
        File[] files = dir.listFiles();
        if (files == null) return out;
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".json")) continue;
            try {
                // Strips the five characters of .json; files whose remaining name is not a UUID
                // are skipped.
                out.add(UUID.fromString(name.substring(0, name.length() - 5)));
            } catch (IllegalArgumentException ignored) {
                // Not a player file.
            }
        }
        return out;
    }

}
