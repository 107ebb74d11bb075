/*
 * Exposes the Quests plugin as a progression source with one board, the number of quests a player
 * has completed. Availability needs the operator switch, the plugin registered, and its main class
 * loadable, and it is re-checked on every call. The source never builds rankings, so top is always
 * empty. A player's level is read live from the plugin's quester object. Any failure returns -1,
 * and only the first failure is logged, for the life of this instance.
 */
package com.brinevia.plugin;

import com.brinevia.core.ProgressionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import me.pikamug.quests.Quests;
import me.pikamug.quests.player.Quester;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * PikaMUG Quests as a progression source with a single board: the number
 * of quests a player has completed.
 *
 * <ul>
 *   <li>{@code isAvailable}: allowed by the operator, the plugin is present
 *       AND its main class resolves.</li>
 *   <li>{@code ranksItself()} = false: Quests has no built-in leaderboard, so
 *       its completion count is ranked elsewhere.</li>
 *   <li>{@code levelOf}: every read guarded; anything unreadable answers -1.</li>
 * </ul>
 */
final class QuestsProgression implements ProgressionSource {
    /** The single board: completed-quest count. */
    static final String COMPLETED = "completed";

    private final Logger log;
    /** Operator kill-switch. */
    private final boolean allowed;
    /**
     * Unlike the other bridges, this flag is never cleared, so only the first failure is logged
     * for the life of this object.
     */
    private boolean warnedOnce;

    QuestsProgression(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /** Plugin present AND main class resolves. */
    static boolean installed() {
        // Registration is checked before loading the class, so a missing plugin never triggers a
        // class lookup.
        if (Bukkit.getPluginManager().getPlugin("Quests") == null) return false;
        try {
            Class.forName("me.pikamug.quests.Quests");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;   // a jar we recognise by name but cannot drive
        }
    }

    @Override public String id() { return "quests"; }

    @Override public boolean isAvailable() { return allowed && installed(); }

    @Override public boolean ranksItself() { return false; }

    /** This source does not rank itself, so there is no top list. */
    @Override public List<ProgressionSource.Rank> top(String board, int limit) {
        return Collections.emptyList();
    }

    @Override public List<String> boards() {
        List<String> out = new ArrayList<>();
        // Empty when unavailable, so callers see no board at all rather than a board that always
        // answers -1.
        if (isAvailable()) out.add(COMPLETED);
        return out;
    }

    /** Completed-quest count: the size of the player's completed quests,
     *  reached through the plugin's {@code getQuester}. -1 when unreadable. */
    @Override
    public long levelOf(UUID player, String name, String board) {
        // Unavailable, a null player, an unknown board, and a read failure all return the same -1,
        // so callers cannot tell these cases apart.
        if (!isAvailable() || player == null) return -1;
        // The match ignores case, so "Completed" works. A null board gives false and returns -1.
        if (!COMPLETED.equalsIgnoreCase(board)) return -1;   // one board, no other
        try {
            Plugin plugin = Bukkit.getPluginManager().getPlugin("Quests");
            // The instanceof check protects against another plugin registered under the same name,
            // whose class is not the Quests main class.
            if (!(plugin instanceof Quests quests)) return -1;
            Quester quester = quests.getQuester(player);
            if (quester == null || quester.getCompletedQuests() == null) return -1;
            // The level is the size of the completed collection, so a player with 12 completed
            // quests has level 12.
            return quester.getCompletedQuests().size();
        } catch (Exception | LinkageError e) {
            warn(e);
            return -1;
        }
    }

    private void warn(Throwable e) {
        if (warnedOnce) return;
        warnedOnce = true;
        log.warning("Quests is installed but couldn't be read (" + e + ").");
    }
}
