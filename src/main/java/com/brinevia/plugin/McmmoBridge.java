/*
 * Reads mcMMO skill data for leaderboards and per-player levels. Each call is guarded, so mcMMO
 * errors become empty lists or null. Skill names are resolved to PrimarySkillType through
 * skillNamed() before use. Leaderboard rows are read by reflection through member(), and offline
 * levels come from ExperienceAPI. Repeated problems are logged once per kind through the warned
 * set, which keeps its entries for the life of the object.
 */
package com.brinevia.plugin;

import com.gmail.nossr50.api.ExperienceAPI;
import com.gmail.nossr50.datatypes.skills.PrimarySkillType;
import com.gmail.nossr50.mcMMO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * The whole of this plugin's connection to mcMMO.
 *
 * <p>Skill arguments are the internal enum name, e.g. {@code "WOODCUTTING"}.
 * Lookups take an {@code OfflinePlayer} and use mcMMO's offline getters; a level
 * that can't be read is reported as null, never as 0.
 */
final class McmmoBridge {

    /** One row of a skill leaderboard. */
    static final class SkillRank {
        final String username;
        final int level;
        SkillRank(String username, int level) {
            this.username = username;
            this.level = level;
        }
    }

    private final Logger log;
    /**
     * Config switch read only by isPresent(). The leaderboard and level lookups don't consult it
     * themselves.
     */
    private final boolean allowed;

    /** Kinds already warned about, so a bad config is one log line and not one per poll. */
    private final Set<String> warned = new HashSet<>();

    McmmoBridge(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /** Allowed by config and mcMMO is installed. */
    boolean isPresent() {
        return allowed && Bukkit.getPluginManager().getPlugin("mcMMO") != null;
    }

    // ---------------------------------------------------------------- leaderboards

    /**
     * Top {@code limit} players for one skill, highest first.
     *
     * <p>Rows are read untyped; a row whose name or level can't be read is skipped.
     */
    List<SkillRank> leaderboard(String skill, int limit) {
        List<SkillRank> out = new ArrayList<>();
        PrimarySkillType type = skillNamed(skill);
        if (type == null) return out;

        try {
            // Asks for the first page with limit rows per page, so the list holds at most limit
            // entries in the order mcMMO returns them.
            List<?> rows = mcMMO.getDatabaseManager().readLeaderboard(type, 1, limit);
            if (rows == null) return out;
            for (Object row : rows) {
                // A row we cannot read is one we leave out.
                String name = rowName(row);
                Integer level = rowLevel(row);
                // Skipped rows are not replaced, so the result can be shorter than limit.
                if (name == null || level == null) continue;
                out.add(new SkillRank(name, level));
            }
        } catch (Exception | LinkageError e) {
            warnOnce("leaderboard", "mcMMO is installed but its leaderboard couldn't be read — this needs mcMMO 2.2 or newer: " + e);
        }
        return out;
    }

    // ---------------------------------------------------------------- overall level

    /** An offline player's Power Level, or null if it can't be read. Never 0 for "unknown". */
    Integer powerLevelOf(OfflinePlayer player) {
        if (player == null) return null;
        try {
            int level = ExperienceAPI.getPowerLevelOffline(player.getUniqueId());
            // 0 or below is treated as unknown.
            return level <= 0 ? null : level;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- per-skill level

    /**
     * An offline player's level in one skill, or null.
     */
    Integer levelOf(OfflinePlayer player, String skill) {
        // The skill is resolved before the null-player check. An unknown skill warns under the
        // "skill" kind only once per object, whichever skill name triggered it.
        PrimarySkillType type = skillNamed(skill);
        if (player == null) return null;
        if (type == null) {
            warnOnce("skill", "BrineVia was asked for the mcMMO skill \"" + skill + "\", which this mcMMO does not have. That board will stay empty.");
            return null;
        }
        try {
            // Passes the enum constant name, so input " woodcutting" reaches mcMMO as WOODCUTTING.
            int level = ExperienceAPI.getLevelOffline(player.getUniqueId(), type.name());
            return level <= 0 ? null : level;
        } catch (Exception | LinkageError e) {
            // A player mcMMO doesn't know simply has no level; that's not worth a warning.
            if (unknownToMcmmo(e)) return null;
            // Any other failure warns once under "level". A player mcMMO doesn't recognise has
            // already returned null above without logging.
            warnOnce("level", "mcMMO couldn't be asked for " + type.name() + " levels — skill boards will stay empty until this is resolved: " + e);
            return null;
        }
    }

    private static boolean unknownToMcmmo(Throwable e) {
        // Compared by class name, so the exception class never has to be loadable here. Subclasses
        // of it don't match.
        return e.getClass().getName()
            .equals("com.gmail.nossr50.api.exceptions.InvalidPlayerException");
    }

    // ---------------------------------------------------------------- discovery

    /** All skill names this mcMMO has. */
    List<String> skillNames() {
        List<String> out = new ArrayList<>();
        try {
            // Returns the enum constant names in declaration order. Only a linkage failure is
            // caught, and it gives an empty or partial list.
            for (PrimarySkillType type : PrimarySkillType.values()) out.add(type.name());
        } catch (LinkageError e) {
            warnOnce("skills", "mcMMO's skill list couldn't be read: " + e);
        }
        return out;
    }

    // ---------------------------------------------------------------- untyped row reads

    /** The row's name, via {@code playerName()} or the {@code name} field. */
    private static String rowName(Object row) {
        Object value = member(row, "playerName", "name");
        // Anything other than a String, including a missing member, gives null, and the caller
        // skips the row.
        return value instanceof String name ? name : null;
    }

    /** The row's level, via {@code value()} or the {@code statVal} field. */
    private static Integer rowLevel(Object row) {
        Object value = member(row, "value", "statVal");
        // Only a boxed Integer is accepted. A Long or any other number type counts as unreadable.
        return value instanceof Integer level ? level : null;
    }

    /**
     * Reads a member by getter, then by field, and returns null rather than throwing.
     */
    private static Object member(Object row, String accessor, String field) {
        if (row == null) return null;
        try {
            // getMethod and getField only find public members, inherited ones included. A
            // non-public accessor falls through to the field, and then to null.
            return row.getClass().getMethod(accessor).invoke(row);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // fall through to the field
        }
        try {
            return row.getClass().getField(field).get(row);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private PrimarySkillType skillNamed(String skill) {
        if (skill == null || skill.trim().isEmpty()) return null;
        try {
            // Trimmed and upper-cased with Locale.ROOT, so " woodcutting " resolves to WOODCUTTING
            // whatever the server locale.
            return PrimarySkillType.valueOf(skill.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    private void warnOnce(String kind, String message) {
        // Set.add returns false for a kind already present, so each kind logs at most once in this
        // object's lifetime.
        if (!warned.add(kind)) return;
        log.warning(message);
    }
}
