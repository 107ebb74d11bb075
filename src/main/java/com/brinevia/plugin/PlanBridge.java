/*
 * Each read goes through queries(), which applies the config switch and plugin check, then fetches
 * this server's UUID from QueryService and asks CommonQueries; any missing piece returns null so
 * the caller keeps its own figure. One warnOnce flag is shared by every method, so only the first
 * failure of any kind is logged.
 */
package com.brinevia.plugin;

import com.djrapitops.plan.query.CommonQueries;
import com.djrapitops.plan.query.QueryService;

import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Reads a player's playtime and last-seen time from Plan's query API,
 * soft-depended and reflection-free. Wrapped defensively: if Plan or its query
 * service is missing, or a call throws, it reports unavailable and the caller
 * keeps its own figures.
 */
final class PlanBridge {

    private final Logger log;
    /** The config kill switch: false makes isPresent() false without touching Plan. */
    private final boolean allowed;
    private boolean warnedOnce = false;

    PlanBridge(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    boolean isPresent() {
        return allowed && Bukkit.getPluginManager().getPlugin("Plan") != null;
    }

    /**
     * Plan's recorded playtime for the player over the last days days, plus the
     * live session, in whole minutes. null when Plan isn't available (so the
     * caller keeps its own count); 0 when it is but they've played nothing.
     */
    Integer recentPlaytimeMinutes(UUID uuid, int days) {
        CommonQueries q = queries();
        if (q == null || uuid == null) return null;
        try {
            // Without a server UUID the query can't be scoped to this server, so nothing is
            // reported.
            UUID serverUuid = QueryService.getInstance().getServerUUID().orElse(null);
            if (serverUuid == null) return null;
            long now = System.currentTimeMillis();
            // Multiplying by a long literal widens days, so 30 days gives 2,592,000,000 ms without
            // int overflow.
            long after = now - days * 86_400_000L;
            long ms = q.fetchPlaytime(uuid, serverUuid, after, now);
            // Add the session still in progress on top of the recorded figure.
            ms += q.fetchCurrentSessionPlaytime(uuid);
            // Any non-positive total, including no sessions at all, is reported as 0 rather than
            // null.
            if (ms <= 0) return 0;
            // Integer division floors, so 119,999 ms becomes 1 minute.
            return (int) (ms / 60_000L);
        } catch (Exception | LinkageError e) {
            warnOnce("Plan is installed but its playtime couldn't be read: " + e);
            return null;
        }
    }

    /**
     * Plan's all-time recorded playtime for the player on this server, in
     * whole minutes. null when Plan isn't available, or when it has no
     * recorded playtime yet for this player (which reads as unrecorded rather
     * than as zero).
     */
    Integer totalPlaytimeMinutes(UUID uuid) {
        CommonQueries q = queries();
        if (q == null || uuid == null) return null;
        try {
            UUID serverUuid = QueryService.getInstance().getServerUUID().orElse(null);
            if (serverUuid == null) return null;
            long ms = q.fetchPlaytime(uuid, serverUuid, 0L, System.currentTimeMillis());
            // Unlike the recent figure, zero here becomes null, the unrecorded answer, which ends
            // PlayerStats' chain with no playtime.
            if (ms <= 0) return null;
            return (int) (ms / 60_000L);
        } catch (Exception | LinkageError e) {
            warnOnce("Plan is installed but its playtime couldn't be read: " + e);
            return null;
        }
    }

    /**
     * Plan's last-recorded-seen time for the player on this server, as an
     * epoch-ms. null when Plan isn't available or has no record yet for them.
     */
    Long lastSeenMillis(UUID uuid) {
        CommonQueries q = queries();
        if (q == null || uuid == null) return null;
        try {
            UUID serverUuid = QueryService.getInstance().getServerUUID().orElse(null);
            if (serverUuid == null) return null;
            long last = q.fetchLastSeen(uuid, serverUuid);
            // A non-positive value is treated as no record.
            return last > 0 ? last : null;
        } catch (Exception | LinkageError e) {
            warnOnce("Plan is installed but its last-seen time couldn't be read: " + e);
            return null;
        }
    }

    /** The live query facade, or null when Plan or its query service isn't ready. */
    private CommonQueries queries() {
        if (!isPresent()) return null;
        try {
            return QueryService.getInstance().getCommonQueries();
        } catch (Exception | LinkageError e) {
            warnOnce("Plan is installed but its query service isn't available: " + e);
            return null;
        }
    }

    /** Logs only the first warning, so a version gap doesn't spam the log. */
    private void warnOnce(String message) {
        if (warnedOnce) return;
        log.warning(message);
        warnedOnce = true;
    }
}
