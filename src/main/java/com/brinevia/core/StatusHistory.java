/*
 * Keeps a rolling in-memory history of player count and TPS and writes it out as JSON. Sampler
 * records one point per sample call, dropping the oldest once capacity is reached, and hands out
 * the points newer than a timestamp. forgetUpTo lets a caller discard points it has already dealt
 * with. Every access to the list is synchronized on the sampler.
 */
package com.brinevia.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Samples of this server's player count and TPS over time, kept in memory,
 * capped, oldest dropped first.
 */
public final class StatusHistory {

    public static final class Point {
        public final long at;
        public final int players;
        /** {@code null} where the platform has no TPS. */
        public final Double tps;

        public Point(long at, int players, Double tps) {
            this.at = at;
            this.players = players;
            this.tps = tps;
        }
    }

    /** The samples, as they came. */
    public interface Source {
        boolean isAvailable();

        /**
         * At most {@code limit} points strictly after {@code after} (epoch
         * millis), oldest first.
         */
        List<Point> since(long after, int limit);
    }

    public static final class Sampler implements Source {

        private final ServerBridge server;
        private final int capacity;
        private final List<Point> points = new ArrayList<Point>();

        public Sampler(ServerBridge server, int capacity) {
            this.server = server;
            // A capacity below 1 is raised to 1, so sample always keeps at least the latest point.
            this.capacity = Math.max(1, capacity);
        }

        /** Records the current player count and TPS, dropping the oldest point when full. */
        public synchronized void sample() {
            // Removing from the front of an ArrayList shifts every element, so each sample costs
            // time in proportion to capacity.
            if (points.size() >= capacity) points.remove(0);
            // Stamped with wall-clock millis, the same clock that since and forgetUpTo compare
            // against.
            points.add(new Point(System.currentTimeMillis(),
                server.onlinePlayers().size(), server.tps()));
        }

        public boolean isAvailable() { return true; }

        public synchronized List<Point> since(long after, int limit) {
            List<Point> out = new ArrayList<Point>();
            for (Point p : points) {
                // Strictly after, so a caller passing the last point's time it saw gets only newer
                // points.
                if (p.at <= after) continue;
                out.add(p);
                // The list is oldest first, so stopping here returns the oldest limit points after
                // the timestamp.
                if (out.size() >= limit) break;
            }
            return out;
        }

        /** Drops every point up to and including {@code at}. */
        public synchronized void forgetUpTo(long at) {
            while (!points.isEmpty() && points.get(0).at <= at) points.remove(0);
        }
    }

    /** {@code {"points":[{"at":…,"players":…,"tps":…},…]}}, in list order. */
    public static String json(List<Point> points) {
        StringBuilder out = new StringBuilder("{\"points\":[");
        for (int i = 0; i < points.size(); i++) {
            Point p = points.get(i);
            if (i > 0) out.append(',');
            out.append("{\"at\":").append(p.at)
                .append(",\"players\":").append(p.players)
                .append(",\"tps\":")
                .append(p.tps == null ? "null" : String.format(Locale.ROOT, "%.2f", p.tps))
                .append('}');
        }
        return out.append("]}").toString();
    }

    private StatusHistory() {}
}
