/*
 * Wraps Bukkit calls whose availability differs across server versions, resolving each optional
 * method or statistic once by reflection and caching the result, a negative one included. Each
 * cached lookup pairs a volatile value with a volatile resolved flag written after it, so a thread
 * that sees the flag also sees the value. Concurrent first calls may both resolve, reaching the
 * same answer. Failures at call time return 0 or null instead of throwing.
 */
package com.brinevia.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/**
 * Bukkit API that differs between server versions, looked up reflectively once and skipped
 * where it is missing.
 */
final class Compat {
    private Compat() { }

    /** The online players. */
    static Collection<? extends Player> onlinePlayers() {
        return Bukkit.getOnlinePlayers();
    }

    private static volatile Method lastSeenMethod;
    private static volatile boolean lastSeenResolved;

    /**
     * When a player was last seen, in unix milliseconds, or 0 when unknown; uses getLastSeen
     * or getLastPlayed, whichever this server has.
     */
    static long lastSeen(OfflinePlayer player) {
        Method m = resolveLastSeen();
        if (m == null) return 0;
        try {
            Object v = m.invoke(player);
            // A non-numeric result, like a failed invocation, reads as 0 rather than an error.
            return v instanceof Number n ? n.longValue() : 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    private static Method resolveLastSeen() {
        if (lastSeenResolved) return lastSeenMethod;
        Method found = null;
        // getLastSeen is tried first; when neither exists null is cached, so lastSeen returns 0
        // without further lookups.
        for (String name : new String[] { "getLastSeen", "getLastPlayed" }) {
            try {
                found = OfflinePlayer.class.getMethod(name);
                break;
            } catch (NoSuchMethodException ignored) {
                // Try the other name.
            }
        }
        lastSeenMethod = found;
        lastSeenResolved = true;
        return found;
    }

    private static volatile Statistic playTimeStat;
    private static volatile boolean playTimeResolved;

    /**
     * Total play time in ticks, or null when this server has no play-time statistic. The
     * statistic is looked up by its names PLAY_TIME, PLAY_ONE_MINUTE and PLAY_ONE_TICK, in
     * that order.
     */
    static Integer playTimeTicks(Player player) {
        Statistic s = resolvePlayTime();
        if (s == null) return null;
        try {
            // The int statistic is boxed; a runtime exception from the server during the read
            // gives null.
            return player.getStatistic(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Total play time in ticks for a possibly offline player, or null when unknown. */
    static Integer playTimeTicks(OfflinePlayer player) {
        Statistic s = resolvePlayTime();
        if (s == null) return null;
        return statistic(player, s);
    }

    /**
     * A statistic for a possibly offline player, read from the online player when there is
     * one; null when it can't be read.
     */
    static Integer statistic(OfflinePlayer player, Statistic stat) {
        try {
            Player online = player.getPlayer();
            // The online player's value is preferred; only an offline player is read from the
            // stored record.
            return online != null ? online.getStatistic(stat) : player.getStatistic(stat);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Statistic resolvePlayTime() {
        if (playTimeResolved) return playTimeStat;
        Statistic found = null;
        // The first name this server's Statistic enum defines wins; valueOf throws
        // IllegalArgumentException for names it lacks.
        for (String name : new String[] { "PLAY_TIME", "PLAY_ONE_MINUTE", "PLAY_ONE_TICK" }) {
            try {
                found = Statistic.valueOf(name);
                break;
            } catch (IllegalArgumentException ignored) {
                // Not in this version; try the next name.
            }
        }
        playTimeStat = found;
        playTimeResolved = true;
        return found;
    }

    /** The online players as a new list. */
    static List<Player> onlinePlayerList() {
        // A copy, so callers may sort or change it without touching the server's live collection.
        return new ArrayList<>(onlinePlayers());
    }

    private static volatile Method tpsMethod;
    private static volatile boolean tpsResolved;

    /**
     * The first of the server's TPS averages, at most 20; null where Bukkit has no getTPS
     * method or it gives no value.
     */
    static Double tps() {
        if (!tpsResolved) {
            try {
                // Looked up on the Bukkit class because getTPS is not on every server; absence is
                // cached as null.
                tpsMethod = Bukkit.class.getMethod("getTPS");
            } catch (NoSuchMethodException ignored) {
                tpsMethod = null;
            }
            tpsResolved = true;
        }
        Method m = tpsMethod;
        if (m == null) return null;
        try {
            // getTPS is static, so no receiver is passed.
            Object result = m.invoke(null);
            // Anything but a non-empty double array yields null; e.g. averages 21.3, 19.8, 19.9
            // give 20.0, while 18.5, 19.0, 19.6 give 18.5.
            if (!(result instanceof double[] averages) || averages.length <= 0) return null;
            // Clamped to 20
            return Math.min(20.0, averages[0]);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
