/*
 * Reads LiteBans punishment rows directly with SQL and returns them as PunishmentBridge.Punish
 * values. read() validates the config section and table prefix, loads a uuid-to-name map from the
 * history table, then queries the bans, mutes, warnings and kicks tables in that order, appending
 * to one list. warnedOnce is shared by every warning path. After any warning, nothing more is
 * logged until a read finishes without an exception escaping to read().
 */
package com.brinevia.plugin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import litebans.api.Database;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Reads punishments out of LiteBans' tables through its {@link Database} API.
 *
 * <p>A row with {@code until <= 0} is read as permanent; any other row is temporary
 * and ends at {@code until}.
 *
 * <p>Names come from {@code {prefix}history}, looked up by uuid.
 *
 * <p><b>Read-only, always.</b> Each table is capped at the newest {@code limit} rows.
 */
final class LiteBansReader {

    /** Only plain identifier characters, since the prefix is concatenated into SQL. */
    private static final Pattern SAFE_PREFIX = Pattern.compile("[A-Za-z0-9_]{0,32}");

    private final Logger log;
    private boolean warnedOnce = false;

    LiteBansReader(Logger log) { this.log = log; }

    /**
     * @param section the {@code litebans:} config section, or null.
     * @param limit   per-table row cap on the <i>newest</i> rows.
     */
    List<PunishmentBridge.Punish> read(ConfigurationSection section, int limit) {
        List<PunishmentBridge.Punish> out = new ArrayList<>();
        // A missing section or enabled: false returns an empty list without touching LiteBans.
        if (section == null || !section.getBoolean("enabled", false)) return out;

        String prefix = section.getString("table-prefix", "litebans_");
        // The pattern allows up to 32 letters, digits and underscores. Anything else, including
        // null, stops the read before any SQL is built.
        if (prefix == null || !SAFE_PREFIX.matcher(prefix).matches()) {
            warnOnce("LiteBans table-prefix \"" + prefix
                + "\" isn't a plain table-name prefix, so it won't be used. "
                + "Letters, digits and underscores only.");
            return out;
        }

        try {
            Database db = Database.get();
            if (db == null) {
                warnOnce("LiteBans is switched on in BrineVia's config but its API isn't "
                    + "available yet, so punishments weren't read this time.");
                return out;
            }

            // A failed history read only logs and yields an empty map. Punishments are still read
            // and show their uuids in place of names.
            Map<String, String> names = namesByUuid(db, prefix, limit);

            // An exception from any table skips the remaining tables, but rows already added stay
            // in the returned list.
            addTable(db, out, names, prefix + "bans",     "ban",     "tempban",  limit);
            addTable(db, out, names, prefix + "mutes",    "mute",    "tempmute", limit);
            // Warnings and kicks have no temporary form.
            addTable(db, out, names, prefix + "warnings", "warning", "warning",  limit);
            addTable(db, out, names, prefix + "kicks",    "kick",    "kick",     limit);

            // A clean read clears the warning so the *next* failure says it afresh.
            warnedOnce = false;
        } catch (NoClassDefFoundError e) {
            // Switched on, but LiteBans just isn't here.
            warnOnce("LiteBans is switched on in BrineVia's config but LiteBans isn't installed on this server, so there is nothing to read.");
        } catch (Exception e) {
            warnOnce("Couldn't read LiteBans' punishments — they won't be pushed until this is resolved: " + e);
        }
        return out;
    }

    /** uuid → name from {@code {prefix}history}. */
    private Map<String, String> namesByUuid(Database db, String prefix, int limit) {
        Map<String, String> names = new HashMap<>();
        // Descending id order reads the newest rows first, so the latest history row for a uuid is
        // the one kept.
        String sql = "SELECT uuid, name FROM " + prefix + "history ORDER BY id DESC";
        try (PreparedStatement st = db.prepareStatement(sql);
             ResultSet rs = st.executeQuery()) {
            int seen = 0;
            while (rs.next()) {
                // Stops after the newest limit × 4 rows; for a limit of 50 that is 200 history
                // rows. Uuids that appear only before the cutoff get no name.
                if (++seen > limit * 4) break;   // bound a runaway read
                String uuid = rs.getString("uuid");
                String name = rs.getString("name");
                if (uuid != null && name != null) names.putIfAbsent(uuid, name); // newer rows come first
            }
        } catch (Exception e) {
            warnOnce("Couldn't read LiteBans' player-name history, so punishments will show without names: " + e);
        }
        return names;
    }

    /** One punishment table. ORDER BY time DESC so {@code limit} keeps the newest. */
    private void addTable(Database db, List<PunishmentBridge.Punish> out, Map<String, String> names,
                          String table, String permanentType, String temporaryType, int limit) throws Exception {
        String sql = "SELECT id, uuid, reason, banned_by_name, time, until, active FROM " + table
            + " ORDER BY time DESC";
        try (PreparedStatement st = db.prepareStatement(sql)) {
            // setMaxRows, together with the time-descending order, keeps each table's newest limit
            // rows. read() can therefore return up to four times limit punishments.
            st.setMaxRows(limit);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    String uuid = rs.getString("uuid");
                    long until = rs.getLong("until");
                    // An until of zero or below selects permanentType and leaves the end null. A
                    // positive until selects temporaryType, so a mutes row with until 1700 becomes
                    // tempmute ending at 1700.
                    boolean permanent = until <= 0;
                    long time = rs.getLong("time");
                    out.add(new PunishmentBridge.Punish(
                        "litebans",
                        permanent ? permanentType : temporaryType,
                        uuid,
                        names.getOrDefault(uuid, uuid == null ? "" : uuid),
                        rs.getString("reason"),
                        rs.getString("banned_by_name"),
                        time <= 0 ? null : time,
                        permanent ? null : until,
                        rs.getBoolean("active"),
                        table + ":" + rs.getLong("id")   // table+id — ids are per-table, so id alone collides
                    ));
                }
            }
        }
    }

    /** Logs a warning, but not again until a clean read resets it. */
    private void warnOnce(String message) {
        if (warnedOnce) return;
        log.warning(message);
        warnedOnce = true;
    }
}
