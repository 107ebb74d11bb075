/*
 * Implements StatusHistory.Source over Plan's database through its QueryService. isAvailable()
 * needs a server UUID and a plan_tps table; since() reads plan_tps rows newer than a cursor;
 * playtimeSince() ranks players by time inside a window from plan_sessions; and
 * registeredPlayers() counts plan_user_info rows for this server. Each read passes a callback to
 * query() that binds parameters on the PreparedStatement and walks the ResultSet, and any failure
 * becomes an empty list, null or -1. since() and playtimeSince() share one warned flag, which a
 * successful since() clears.
 */
package com.brinevia.plugin;

import com.djrapitops.plan.query.CommonQueries;
import com.djrapitops.plan.query.QueryService;
import com.brinevia.core.StatusHistory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Reads Plan's recorded player count, TPS, session playtime and registered
 * players straight out of Plan's own tables through its query service.
 *
 * <p>The cost is fragility, so every read is defended: Plan not ready yet,
 * table absent or a query failing all fall through to an empty or missing
 * answer and the caller uses its own figures.
 */
final class PlanStatusHistory implements StatusHistory.Source {

    /** History only reaches back this many rows, however far the cursor lags. */
    static final int MAX_ROWS = 2000;

    /**
     * Rows are scoped to this server by joining plan_servers on its UUID, strictly newer than the
     * cursor and oldest first, so the caller can advance from the last point; one read returns at
     * most MAX_ROWS rows.
     */
    private static final String SQL =
            "SELECT t.date, t.players_online, t.tps"
                    + " FROM plan_tps t JOIN plan_servers s ON s.id = t.server_id"
                    + " WHERE s.uuid = ? AND t.date > ? ORDER BY t.date ASC LIMIT " + MAX_ROWS;

    private final Logger log;
    /**
     * Set once a warning is logged; since() clears it on success, so a later outage in either
     * method is reported again.
     */
    private boolean warned;

    PlanStatusHistory(Logger log) {
        this.log = log;
    }

    @Override
    public boolean isAvailable() {
        try {
            QueryService query = QueryService.getInstance();
            // No server UUID yet means Plan hasn't finished its setup; without
            // the tps table there is nothing to read.
            if (query == null || query.getServerUUID().isEmpty()) return false;
            CommonQueries queries = query.getCommonQueries();
            // Only plan_tps is checked here; playtimeSince() checks its own tables separately.
            return queries != null && queries.doesDBHaveTable("plan_tps");
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    /**
     * Plan's playtime since {@code from} (Unix ms), one row per player with
     * any of it, most first, as uuid, name and whole minutes. Null when it
     * can't be read, which is a different answer from an empty list: Plan
     * answered and nobody played.
     *
     * <p>Sums session overlap with the window rather than keeping only the
     * sessions that started inside it, so one that began before the window but
     * ran into it still counts.
     */
    List<Object[]> playtimeSince(long from, int limit) {
        try {
            QueryService query = QueryService.getInstance();
            UUID server = query == null ? null : query.getServerUUID().orElse(null);
            if (server == null) return null;

            CommonQueries queries = query.getCommonQueries();
            if (queries == null || !queries.doesDBHaveTable("plan_sessions")
                    || !queries.doesDBHaveTable("plan_users")) {
                return null;
            }

            // Each session counts only its part inside the window, its end minus the later of its
            // start and from: with from at 1,000, a session from 500 to 4,000 counts 3,000.
            // Sessions ending at or before from are excluded, and limit is clamped to 1..100
            // before being joined into the text.
            String sql = "SELECT u.uuid AS uuid, u.name AS name, SUM(x.session_end - GREATEST(x.session_start, ?)) AS played"
                    + " FROM plan_sessions x JOIN plan_servers s ON s.id = x.server_id JOIN plan_users u ON u.id = x.user_id"
                    + " WHERE s.uuid = ? AND x.session_end > ? GROUP BY u.uuid, u.name ORDER BY played DESC"
                    + " LIMIT " + Math.max(1, Math.min(100, limit));

            return query.query(sql, statement -> {
                PreparedStatement ps = (PreparedStatement) statement;
                // Parameters bind in text order: from for GREATEST, then this server's UUID, then
                // from again for the session_end filter.
                ps.setLong(1, from);
                ps.setString(2, server.toString());
                ps.setLong(3, from);
                List<Object[]> rows = new ArrayList<>();
                try (ResultSet result = ps.executeQuery()) {
                    while (result.next()) {
                        long millis = result.getLong("played");
                        // Groups whose total is not positive are dropped, so only players with
                        // time played appear.
                        if (millis <= 0) continue;
                        // Each row holds the uuid string, the name and whole minutes as an
                        // Integer; 90,000 ms becomes 1.
                        rows.add(new Object[]{ result.getString("uuid"), result.getString("name"), (int) (millis / 60000) });
                    }
                }
                return rows;
            });
        } catch (Exception | LinkageError e) {
            if (!warned) {
                log.warning("Plan is installed but its session history couldn't be read (" + e
                        + "). Monthly and weekly playtime will be counted from today instead.");
                warned = true;
            }
            return null;
        }
    }

    /**
     * How many players Plan has recorded on this server, from the per-server
     * info table, or -1 when it can't be read.
     */
    int registeredPlayers() {
        try {
            QueryService query = QueryService.getInstance();
            UUID server = query.getServerUUID().orElse(null);
            if (server == null) return -1;

            Integer count = query.query(
                    "SELECT COUNT(*) AS n FROM plan_user_info u JOIN plan_servers s ON s.id = u.server_id WHERE s.uuid = ?",
                    statement -> {
                        PreparedStatement ps = (PreparedStatement) statement;
                        ps.setString(1, server.toString());
                        try (ResultSet rows = ps.executeQuery()) {
                            // No row gives null and so -1, the same answer as a failure.
                            return rows.next() ? rows.getInt("n") : null;
                        }
                    });
            return count == null ? -1 : count;
        } catch (Exception | LinkageError e) {
            return -1;
        }
    }

    @Override
    public List<StatusHistory.Point> since(long after, int limit) {
        List<StatusHistory.Point> out = new ArrayList<>();
        try {
            QueryService query = QueryService.getInstance();
            UUID server = query.getServerUUID().orElse(null);
            if (server == null) {
                // Plan hasn't finished its setup: nothing to read yet, which is
                // an empty answer rather than a failure to warn about.
                return out;
            }

            query.query(SQL, statement -> {
                PreparedStatement ps = (PreparedStatement) statement;
                ps.setString(1, server.toString());
                ps.setLong(2, after);
                try (ResultSet rows = ps.executeQuery()) {
                    // limit is applied on top of the SQL's MAX_ROWS, so the answer holds at most
                    // the smaller of the two.
                    while (rows.next() && out.size() < limit) {
                        // A negative TPS is "no reading" and stays a miss
                        // rather than becoming a TPS figure.
                        double tps = rows.getDouble("tps");
                        // A TPS above 20 is capped at 20.0, so 20.4 is stored as 20.0.
                        out.add(new StatusHistory.Point(
                                rows.getLong("date"),
                                rows.getInt("players_online"),
                                tps < 0 ? null : Math.min(20.0, tps)));
                    }
                }
                // The callback's return value is unused; points go straight into out, so any read
                // before a failure is still returned.
                return null;
            });
            // A successful read re-arms the warning for the next failure.
            warned = false;
        } catch (Exception | LinkageError e) {
            // Say something once, then go quiet until a read succeeds again.
            if (!warned) {
                log.warning("Plan is installed but its player-count history couldn't be read ("
                        + e + "). BrineVia will record its own instead.");
                warned = true;
            }
        }
        return out;
    }
}
