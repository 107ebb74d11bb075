// Stand-in for the LiteBans plug-in: its tables in an H2 file (MySQL mode) in plugins/LiteBans/, filled by seed.sql and the litebans command.
package com.brinevia.stubs.litebans;

import com.brinevia.stubs.standin.SqlFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import litebans.api.Database;
import litebans.api.Entry;
import litebans.api.Events;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in "LiteBans". Its database is plugins/LiteBans/litebans.mv.db; at start it makes the
 * tables (prefix litebans_) and runs plugins/LiteBans/seed.sql once, renaming it seed.sql.done.
 * The command adds and lifts punishments and fires LiteBans' events:
 * <pre>
 * litebans ban|mute|warn|kick &lt;player&gt; [reason]
 * litebans tempban|tempmute &lt;player&gt; &lt;minutes&gt; [reason]
 * litebans unban|unmute &lt;player&gt;
 * </pre>
 */
public final class LiteBansStandIn extends JavaPlugin {
    /**
     * These are fewer columns than LiteBans' own punishment tables have: ip, the staff uuids, the
     * server scope and the silent and ipban flags are not here, so a query that names them fails
     * on this database.
     */
    private static final String PUNISHMENT_COLUMNS = "(id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36),"
            + " reason VARCHAR(2048), banned_by_name VARCHAR(128), removed_by_name VARCHAR(128),"
            + " time BIGINT NOT NULL, until BIGINT NOT NULL, active BOOLEAN NOT NULL DEFAULT TRUE)";
    private static final List<String> SCHEMA = Arrays.asList(
            "CREATE TABLE IF NOT EXISTS litebans_history (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                    + " date TIMESTAMP DEFAULT CURRENT_TIMESTAMP, name VARCHAR(16), uuid VARCHAR(36))",
            "CREATE TABLE IF NOT EXISTS litebans_bans " + PUNISHMENT_COLUMNS,
            "CREATE TABLE IF NOT EXISTS litebans_mutes " + PUNISHMENT_COLUMNS,
            "CREATE TABLE IF NOT EXISTS litebans_warnings " + PUNISHMENT_COLUMNS,
            "CREATE TABLE IF NOT EXISTS litebans_kicks " + PUNISHMENT_COLUMNS);

    private Connection connection;

    @Override
    public void onEnable() {
        try {
            connection = SqlFile.open(getDataFolder(), "litebans", SCHEMA);
        } catch (SQLException e) {
            throw new IllegalStateException("LiteBans' database couldn't be opened: " + e.getMessage(), e);
        }
        Connection db = connection;
        Database.set(new Database() {
            @Override public PreparedStatement prepareStatement(String sql) throws SQLException {
                return db.prepareStatement(sql);
            }
        });
    }

    @Override
    public void onDisable() {
        Database.set(null);
        Events.get().clear();
        try {
            if (connection != null) connection.close();
        } catch (SQLException ignored) {
            // closing anyway
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // LiteBans itself takes these as commands of their own, such as ban, tempban and unban,
        // and its litebans command does other work. Here they are all subcommands of litebans, and
        // a temporary punishment takes whole minutes rather than a duration string such as 1d.
        if (args.length < 2) return false;
        String action = args[0].toLowerCase(Locale.ROOT);
        if (action.equals("warn")) action = "warning";
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        try {
            switch (action) {
                case "ban", "mute", "warning", "kick" -> add(sender, action, target, 0, args, 2);
                case "tempban", "tempmute" -> {
                    if (args.length < 3) return false;
                    long until = System.currentTimeMillis() + Long.parseLong(args[2]) * 60_000L;
                    add(sender, action.substring(4), target, until, args, 3);
                }
                case "unban", "unmute" -> lift(sender, action.substring(2), target);
                default -> { return false; }
            }
        } catch (SQLException | NumberFormatException e) {
            sender.sendMessage("LiteBans: " + e.getMessage());
        }
        return true;
    }

    private void add(CommandSender sender, String type, OfflinePlayer target, long until, String[] args, int reasonFrom)
            throws SQLException {
        String uuid = target.getUniqueId().toString();
        String reason = args.length > reasonFrom ? String.join(" ", Arrays.copyOfRange(args, reasonFrom, args.length)) : null;
        long now = System.currentTimeMillis();
        rememberName(uuid, target.getName());
        long id;
        try (PreparedStatement st = connection.prepareStatement("INSERT INTO " + table(type)
                + " (uuid, reason, banned_by_name, time, until, active) VALUES (?, ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            st.setString(1, uuid);
            st.setString(2, reason);
            st.setString(3, sender.getName());
            st.setLong(4, now);
            st.setLong(5, until);
            // a warning or a kick is over once given
            st.setBoolean(6, type.equals("ban") || type.equals("mute"));
            st.executeUpdate();
            try (ResultSet keys = st.getGeneratedKeys()) {
                keys.next();
                id = keys.getLong(1);
            }
        }
        sender.sendMessage("LiteBans: " + type + " #" + id + " for " + target.getName());
        Events.get().added(new Entry(id, type, uuid, reason, sender.getName(), now, until,
                type.equals("ban") || type.equals("mute")));
    }

    private void lift(CommandSender sender, String type, OfflinePlayer target) throws SQLException {
        List<Entry> lifted = new ArrayList<>();
        try (PreparedStatement st = connection.prepareStatement("SELECT id, uuid, reason, banned_by_name, time, until FROM "
                + table(type) + " WHERE uuid = ? AND active = TRUE")) {
            st.setString(1, target.getUniqueId().toString());
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    lifted.add(new Entry(rs.getLong("id"), type, rs.getString("uuid"), rs.getString("reason"),
                            rs.getString("banned_by_name"), rs.getLong("time"), rs.getLong("until"), false));
                }
            }
        }
        try (PreparedStatement st = connection.prepareStatement("UPDATE " + table(type)
                + " SET active = FALSE, removed_by_name = ? WHERE uuid = ? AND active = TRUE")) {
            st.setString(1, sender.getName());
            st.setString(2, target.getUniqueId().toString());
            st.executeUpdate();
        }
        sender.sendMessage("LiteBans: lifted " + lifted.size() + " " + type + "(s) of " + target.getName());
        for (Entry entry : lifted) Events.get().removed(entry);
    }

    /** A history row for the name, unless the player's latest one already has it. */
    private void rememberName(String uuid, String name) throws SQLException {
        if (name == null) return;
        try (PreparedStatement st = connection.prepareStatement(
                "SELECT name FROM litebans_history WHERE uuid = ? ORDER BY id DESC LIMIT 1")) {
            st.setString(1, uuid);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next() && name.equals(rs.getString(1))) return;
            }
        }
        try (PreparedStatement st = connection.prepareStatement("INSERT INTO litebans_history (name, uuid) VALUES (?, ?)")) {
            st.setString(1, name);
            st.setString(2, uuid);
            st.executeUpdate();
        }
    }

    private static String table(String type) {
        return "litebans_" + (type.equals("warning") ? "warnings" : type + "s");
    }
}
