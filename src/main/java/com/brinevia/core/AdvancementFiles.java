/*
 * Turns per-player advancement JSON files into three figures: a count of completed non-recipe
 * advancements, the time the latest one finished, and the earliest time any criterion was met.
 * locate picks the folder from a list of roots, and knownPlayers lists the ids whose files it
 * holds. read parses one file, walks every entry once and hands each entry's criteria to startedAt
 * and finishedAt. Every timestamp goes through millis with one formatter made per read call, and
 * any failure while reading yields null rather than a partial Progress.
 */
package com.brinevia.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reads a player's advancement list straight from the world's data files,
 * without their needing to be online for it.
 *
 * Each file is a JSON object keyed by advancement, plus a
 * {@code "DataVersion"} entry. Every advancement carries a {@code "done"}
 * flag and its criteria, each with the moment it was met.
 */
public final class AdvancementFiles {

    /** What was read off disk for one player. */
    public static final class Progress {
        /** How many advancements were completed, recipes not counted. */
        public final int completed;

        /**
         * When the most recent one was completed, as epoch millis, or
         * {@code null} when unknown.
         */
        public final Long latestAt;

        /**
         * The earliest moment any criterion in the file was met, as epoch
         * millis, or {@code null} when unknown.
         */
        public final Long earliestAt;

        public Progress(int completed, Long latestAt, Long earliestAt) {
            this.completed = completed;
            this.latestAt = latestAt;
            this.earliestAt = earliestAt;
        }
    }

    /** The key of the data version entry, which isn't an advancement. */
    private static final String DATA_VERSION = "DataVersion";

    /** The prefix of recipe advancements, which don't count as completed ones. */
    private static final String RECIPES = "minecraft:recipes/";

    private final File dir;

    public AdvancementFiles(File dir) {
        this.dir = dir;
    }

    /** Whether the folder is there to be read at all. */
    public boolean isUsable() {
        // Checked again by read and knownPlayers on every call, so a folder that disappears later
        // just makes them return null or an empty list.
        return dir != null && dir.isDirectory();
    }

    /**
     * Reads one player's progress, or {@code null} when there is no file for
     * them or it can't be read.
     */
    public Progress read(UUID uuid) {
        if (!isUsable() || uuid == null) {
            return null;
        }
        // The name is the UUID's standard string form plus .json, the same form knownPlayers
        // parses back.
        File file = new File(dir, uuid + ".json");

        if (!file.isFile()) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // When Json.object gives null, there is nothing to count and read returns null.
            JsonObject root = Json.object(text);
            if (root == null) {
                return null;
            }

            int completed = 0;
            Long latest = null;
            Long earliest = null;
            // One formatter per call, shared by every criterion of this file; SimpleDateFormat
            // keeps parse state, so it isn't held in a static field.
            SimpleDateFormat stamp = stamp();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                String key = entry.getKey();
                if (DATA_VERSION.equals(key)) {
                    continue;
                }
                JsonElement value = entry.getValue();
                if (value == null || !value.isJsonObject()) {
                    continue;
                }
                JsonObject row = value.getAsJsonObject();
                // Taken before the recipe and done checks, so recipe entries and unfinished
                // advancements still pull earliestAt back.
                Long first = startedAt(row, stamp);
                if (first != null && (earliest == null || first < earliest)) {
                    earliest = first;
                }
                if (key.startsWith(RECIPES)) {
                    continue;
                }

                // Only advancements the player has got count towards the board.
                if (!isDone(row)) {
                    continue;
                }
                completed++;
                // The finish time is the latest criterion time; an advancement with no readable
                // times still counts towards completed but leaves latest unchanged.
                Long at = finishedAt(row, stamp);
                if (at != null && (latest == null || at > latest)) {
                    latest = at;
                }
            }
            return new Progress(completed, latest, earliest);
        } catch (Exception e) {
            // An I/O or parsing failure gives null rather than a Progress built from part of the
            // file.
            return null;
        }
    }

    /** Whether the advancement is marked done. */
    private static boolean isDone(JsonObject row) {
        JsonElement done = row.get("done");
        try {
            // A missing flag or one that isn't a primitive reads as not done, and a conversion
            // error is caught as false.
            return done != null && done.isJsonPrimitive() && done.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static Long startedAt(JsonObject row, SimpleDateFormat stamp) {
        JsonElement criteria = row.get("criteria");
        if (criteria == null || !criteria.isJsonObject()) {
            return null;
        }

        // Smallest of the criterion times: criteria met at 1000 and 400 millis give 400. Values
        // that aren't primitives or don't parse are skipped.
        Long earliest = null;
        for (Map.Entry<String, JsonElement> c : criteria.getAsJsonObject().entrySet()) {
            JsonElement value = c.getValue();
            if (value == null || !value.isJsonPrimitive()) {
                continue;
            }
            Long at = millis(value.getAsString(), stamp);
            if (at != null && (earliest == null || at < earliest)) {
                earliest = at;
            }
        }
        return earliest;
    }

    private static Long finishedAt(JsonObject row, SimpleDateFormat stamp) {
        JsonElement criteria = row.get("criteria");
        if (criteria == null || !criteria.isJsonObject()) {
            return null;
        }

        // The same walk as startedAt but keeping the largest time, so the same two criteria give
        // 1000.
        Long latest = null;
        for (Map.Entry<String, JsonElement> c : criteria.getAsJsonObject().entrySet()) {
            JsonElement value = c.getValue();
            if (value == null || !value.isJsonPrimitive()) {
                continue;
            }
            Long at = millis(value.getAsString(), stamp);
            if (at != null && (latest == null || at > latest)) {
                latest = at;
            }
        }
        return latest;
    }
    /** The format the criteria timestamps are parsed with. */
    private static SimpleDateFormat stamp() {
        // Z expects a numeric zone offset such as +0000 after the time; a stamp in another layout
        // makes millis give null.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    }

    /** Epoch millis of a timestamp, or {@code null} when it is missing or can't be parsed. */
    private static Long millis(String raw, SimpleDateFormat stamp) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            // parse reads only as much of the text as matches, so anything after the offset is
            // ignored.
            return stamp.parse(raw).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /** The players who have an advancement file in the folder. */
    public List<UUID> knownPlayers() {
        List<UUID> out = new ArrayList<UUID>();
        if (!isUsable()) return out;
        File[] files = dir.listFiles();
        if (files == null) return out;
        for (File f : files) {
            String name = f.getName();
            if (!name.endsWith(".json")) {
                continue;
            }
            try {
                // Cuts the five characters of .json off the name; a name that isn't a UUID throws
                // and is skipped, so other JSON files in the folder are left out.
                out.add(UUID.fromString(name.substring(0, name.length() - 5)));
            } catch (IllegalArgumentException skip) {
                // A file with some other name.
            }
        }
        return out;
    }

    /**
     * Locates the advancements folder, either at the top of a root or under
     * its {@code players/} folder, checking the roots in order. Returns
     * {@code null} when none of them has one.
     */
    public static File locate(List<File> roots) {
        for (File root : roots) {
            if (root == null) {
                continue;
            }
            // The top-level folder is tried before players/advancements, and the first root with
            // either one wins over all later roots.
            for (String candidate : new String[] {
                "advancements", "players/advancements" }) {
                File dir = new File(root, candidate);
                if (dir.isDirectory()) {
                    return dir;
                }
            }
        }
        return null;
    }
}
