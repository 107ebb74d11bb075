// Stand-in for the Plan plug-in: its tables in an H2 file (MySQL mode) in plugins/Plan/, filled by seed.sql and by the sessions it records.
package com.brinevia.stubs.plan;

import com.brinevia.stubs.standin.SqlFile;
import com.djrapitops.plan.query.CommonQueries;
import com.djrapitops.plan.query.QueryService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in "Plan". Its database is plugins/Plan/plan.mv.db; at start it makes the tables and
 * runs plugins/Plan/seed.sql once (renaming it seed.sql.done). This server is the plan_servers row
 * with the lowest id (one is added when there is none). Joins and quits are recorded as sessions;
 * each minute the ticks a second and the number online are written to plan_tps.
 */
public final class PlanStandIn extends JavaPlugin implements Listener, QueryService, CommonQueries {
    /**
     * Each table has fewer columns than Plan's own, for instance no kills, deaths or AFK time on
     * sessions and no CPU or memory on tps rows; only these columns are made.
     */
    private static final List<String> SCHEMA = Arrays.asList(
            "CREATE TABLE IF NOT EXISTS plan_servers (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36) NOT NULL,"
                    + " name VARCHAR(100))",
            "CREATE TABLE IF NOT EXISTS plan_users (id INT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36) NOT NULL,"
                    + " name VARCHAR(36), registered BIGINT)",
            "CREATE TABLE IF NOT EXISTS plan_user_info (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT NOT NULL,"
                    + " server_id INT NOT NULL, registered BIGINT)",
            "CREATE TABLE IF NOT EXISTS plan_sessions (id INT AUTO_INCREMENT PRIMARY KEY, user_id INT NOT NULL,"
                    + " server_id INT NOT NULL, session_start BIGINT NOT NULL, session_end BIGINT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS plan_tps (id INT AUTO_INCREMENT PRIMARY KEY, server_id INT NOT NULL,"
                    + " date BIGINT NOT NULL, tps DOUBLE, players_online INT)");

    private Connection connection;
    private int serverId;
    private UUID serverUuid;
    /** Online players' session starts. */
    private final Map<UUID, Long> sessions = new ConcurrentHashMap<>();
    /** Server ticks counted since the last sample, and when that was. */
    private final AtomicLong ticks = new AtomicLong();
    private volatile long sampledAt;

    @Override
    public void onEnable() {
        try {
            connection = SqlFile.open(getDataFolder(), "plan", SCHEMA);
            findServer();
        } catch (SQLException e) {
            throw new IllegalStateException("Plan's database couldn't be opened: " + e.getMessage(), e);
        }
        for (Player player : getServer().getOnlinePlayers()) sessions.put(player.getUniqueId(), System.currentTimeMillis());
        getServer().getPluginManager().registerEvents(this, this);
        sampledAt = System.currentTimeMillis();
        getServer().getScheduler().runTaskTimer(this, ticks::incrementAndGet, 1L, 1L);
        getServer().getScheduler().runTaskTimer(this, this::sample, 1200L, 1200L);
        QueryService.set(this);
    }

    @Override
    public void onDisable() {
        QueryService.set(null);
        for (Player player : getServer().getOnlinePlayers()) endSession(player.getUniqueId());
        try {
            if (connection != null) connection.close();
        } catch (SQLException ignored) {
            // closing anyway
        }
    }

    private void findServer() throws SQLException {
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("SELECT id, uuid FROM plan_servers ORDER BY id ASC LIMIT 1")) {
            if (rs.next()) {
                serverId = rs.getInt("id");
                serverUuid = UUID.fromString(rs.getString("uuid"));
                return;
            }
        }
        serverUuid = UUID.randomUUID();
        serverId = insert("INSERT INTO plan_servers (uuid, name) VALUES (?, ?)", serverUuid.toString(), "Server");
    }

    // ---------------------------------------------------------------- recording

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        long now = System.currentTimeMillis();
        sessions.put(player.getUniqueId(), now);
        try {
            int user = userId(player.getUniqueId());
            if (user < 0) {
                user = insert("INSERT INTO plan_users (uuid, name, registered) VALUES (?, ?, ?)",
                        player.getUniqueId().toString(), player.getName(), now);
            }
            if (count("SELECT COUNT(*) FROM plan_user_info WHERE user_id = ? AND server_id = ?", user, serverId) == 0) {
                insert("INSERT INTO plan_user_info (user_id, server_id, registered) VALUES (?, ?, ?)", user, serverId, now);
            }
        } catch (SQLException e) {
            getLogger().warning("Couldn't record " + player.getName() + ": " + e.getMessage());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        endSession(event.getPlayer().getUniqueId());
    }

    private void endSession(UUID uuid) {
        Long start = sessions.remove(uuid);
        if (start == null) return;
        try {
            int user = userId(uuid);
            if (user >= 0) {
                insert("INSERT INTO plan_sessions (user_id, server_id, session_start, session_end) VALUES (?, ?, ?, ?)",
                        user, serverId, start, System.currentTimeMillis());
            }
        } catch (SQLException e) {
            getLogger().warning("Couldn't record a session: " + e.getMessage());
        }
    }

    /** One plan_tps row: the ticks a second since the last row, and the number online now. */
    private void sample() {
        long now = System.currentTimeMillis();
        double tps = ticks.getAndSet(0) * 1000.0 / Math.max(1L, now - sampledAt);
        sampledAt = now;
        try {
            insert("INSERT INTO plan_tps (server_id, date, tps, players_online) VALUES (?, ?, ?, ?)",
                    serverId, now, tps, getServer().getOnlinePlayers().size());
        } catch (SQLException e) {
            getLogger().warning("Couldn't record the player count: " + e.getMessage());
        }
    }

    // ---------------------------------------------------------------- QueryService

    @Override
    public Optional<UUID> getServerUUID() {
        return Optional.ofNullable(serverUuid);
    }

    @Override
    public CommonQueries getCommonQueries() {
        return this;
    }

    @Override
    public <T> T query(String sql, ThrowingFunction<PreparedStatement, T> performQuery) {
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            return performQuery.apply(st);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- CommonQueries

    @Override
    public long fetchPlaytime(UUID playerUUID, UUID serverUUID, long after, long before) {
        return query("SELECT SUM(LEAST(x.session_end, ?) - GREATEST(x.session_start, ?)) FROM plan_sessions x"
                + " JOIN plan_users u ON u.id = x.user_id JOIN plan_servers s ON s.id = x.server_id"
                + " WHERE u.uuid = ? AND s.uuid = ? AND x.session_end > ? AND x.session_start < ?", st -> {
            st.setLong(1, before);
            st.setLong(2, after);
            st.setString(3, playerUUID.toString());
            st.setString(4, serverUUID.toString());
            st.setLong(5, after);
            st.setLong(6, before);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        });
    }

    @Override
    public long fetchCurrentSessionPlaytime(UUID playerUUID) {
        Long start = sessions.get(playerUUID);
        return start == null ? 0L : System.currentTimeMillis() - start;
    }

    @Override
    public long fetchLastSeen(UUID playerUUID, UUID serverUUID) {
        return query("SELECT MAX(x.session_end) FROM plan_sessions x JOIN plan_users u ON u.id = x.user_id"
                + " JOIN plan_servers s ON s.id = x.server_id WHERE u.uuid = ? AND s.uuid = ?", st -> {
            st.setString(1, playerUUID.toString());
            st.setString(2, serverUUID.toString());
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        });
    }

    @Override
    public boolean doesDBHaveTable(String table) {
        return query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE LOWER(TABLE_NAME) = LOWER(?)", st -> {
            st.setString(1, table);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    private int userId(UUID uuid) throws SQLException {
        try (PreparedStatement st = connection.prepareStatement("SELECT id FROM plan_users WHERE uuid = ? ORDER BY id LIMIT 1")) {
            st.setString(1, uuid.toString());
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getInt(1) : -1;
            }
        }
    }

    private int count(String sql, Object... values) throws SQLException {
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** Runs the insert and answers the new row's id. */
    private int insert(String sql, Object... values) throws SQLException {
        try (PreparedStatement st = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
            st.executeUpdate();
            try (ResultSet keys = st.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : -1;
            }
        }
    }
}
