/*
 * Defines a pluggable provider of progression leaderboards and turns requested board keys into the
 * JSON object that is sent on. For each key of the form sourceId:board, json finds the first
 * available source with that id and takes rows either from the source's own ranking or from rank.
 * rank asks each known player's level one at a time. Either way a board holds at most MAX_ROWS
 * rows, and rows are written in the order received.
 */
package com.brinevia.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * A source of progression boards about this server's players.
 *
 * <p>A source either ranks a board itself ({@link #top(String, int)}) or gives
 * one player's level at a time ({@link #levelOf(UUID, String, String)}), as
 * {@link #ranksItself()} says.
 */
public interface ProgressionSource {

    /** The most rows a board holds. */
    int MAX_ROWS = 25;

    /** One row of a board: the player and their number. */
    final class Rank {
        public final String username;
        public final long level;
        public Rank(String username, long level) { this.username = username; this.level = level; }
    }

    /** The namespace that prefixes this source's board keys. */
    String id();

    /** Whether the platform it needs is present right now. */
    boolean isAvailable();

    /** This source's boards. */
    List<String> boards();

    /** Whether {@link #top} returns the board, rather than {@link #levelOf} being asked per player. */
    boolean ranksItself();

    /**
     * The board, already ranked.
     *
     * @param limit {@link #MAX_ROWS} at most
     */
    List<Rank> top(String board, int limit);

    /** One player's level on one board; {@code 0} or less leaves them off it. */
    long levelOf(UUID uuid, String name, String board);

    /**
     * The {@code boards} JSON for the keys asked for, each as
     * {@code sourceId:board}. Unknown, unavailable and empty boards are left out.
     *
     * @param population everyone the server knows, for boards ranked by {@link #rank}
     */
    static String json(List<ProgressionSource> sources, List<String> wanted,
                       List<UUID> population, UserCache names) {
        StringBuilder out = new StringBuilder("{\"boards\":{");
        boolean first = true;
        for (String key : wanted) {
            if (key == null) continue;
            int colon = key.indexOf(':');
            // Keys with no colon, a leading colon or a trailing colon are skipped; only the first
            // colon splits, so mc:stat:kills gives source mc and board stat:kills.
            if (colon <= 0 || colon == key.length() - 1) continue;
            String sourceId = key.substring(0, colon);
            String board = key.substring(colon + 1);

            ProgressionSource source = null;
            // The first available source with a matching id wins; an unavailable source with that
            // id is passed over as if it were unknown.
            for (ProgressionSource candidate : sources) {
                if (candidate != null && candidate.isAvailable()
                        && candidate.id().equals(sourceId)) {
                    source = candidate;
                    break;
                }
            }
            if (source == null) continue;

            // Self-ranking sources are asked for MAX_ROWS rows; the others are ranked here across
            // the whole population, which means one levelOf call per player per board.
            List<Rank> rows = source.ranksItself()
                ? source.top(board, MAX_ROWS)
                : rank(source, board, population, names);
            // An empty board leaves no key at all in the output rather than an empty array.
            if (rows.isEmpty()) continue;

            // first tracks boards actually written, not keys seen, so skipped keys never leave a
            // stray comma.
            if (!first) out.append(',');
            first = false;
            // The key and each username are passed through Feeds.escape before quoting; levels are
            // longs written bare.
            out.append('"').append(Feeds.escape(key)).append("\":[");
            boolean firstRow = true;
            for (Rank row : rows) {
                if (!firstRow) out.append(',');
                firstRow = false;
                out.append("{\"username\":\"").append(Feeds.escape(row.username))
                    .append("\",\"level\":").append(row.level).append('}');
            }
            out.append(']');
        }
        return out.append("}}").toString();
    }

    /**
     * A board ranked by asking {@link #levelOf} of every player in
     * {@code population}, highest first, at most {@link #MAX_ROWS} rows.
     */
    static List<Rank> rank(ProgressionSource source, String board,
                           List<UUID> population, UserCache names) {
        List<Rank> rows = new ArrayList<>();
        if (population == null) return rows;
        for (UUID id : population) {
            // A player whose name is not in the cache is skipped, so they appear only once the
            // cache knows them.
            String name = names == null ? null : names.nameOf(id);
            if (name == null) continue;
            long level = source.levelOf(id, name, board);
            // A level of zero or less keeps the player off the board.
            if (level <= 0L) continue;
            rows.add(new Rank(name, level));
        }
        // Collections.sort is stable, so players with equal levels keep their order from
        // population.
        Collections.sort(rows, new Comparator<Rank>() {
            public int compare(Rank a, Rank b) { return Long.compare(b.level, a.level); }
        });
        // When trimming, this returns a subList view of rows rather than a copy.
        return rows.size() > MAX_ROWS ? rows.subList(0, MAX_ROWS) : rows;
    }
}
