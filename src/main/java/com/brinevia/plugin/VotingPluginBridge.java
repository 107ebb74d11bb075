/*
 * Reads top-voter rankings from VotingPlugin for a named time window and copies them into plain
 * Voter values. Each call checks the allowed flag and that VotingPlugin is loaded and enabled. It
 * then converts the ranking map and skips entries without a usable name. Runtime or linkage
 * failures return null and log once; warnedOnce is shared across calls and reset by the next
 * successful read.
 */
package com.brinevia.plugin;

import com.bencodez.votingplugin.VotingPluginMain;
import com.bencodez.votingplugin.topvoter.TopVoter;
import com.bencodez.votingplugin.topvoter.TopVoterPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The one place BrineVia talks to VotingPlugin, so every reference to its classes stays in here and
 * the rest of the plugin treats vote data as just another optional source.
 */
final class VotingPluginBridge {

    private final Logger log;
    private final boolean allowed;

    /** One voter from a top-voter list, as plain values. */
    static final class Voter {
        final String name;
        final String uuid;
        final int votes;
        Voter(String name, String uuid, int votes) {
            this.name = name;
            this.uuid = uuid;
            this.votes = votes;
        }
        String name() { return name; }
        /** The player's UUID as text, null when unknown. */
        String uuid() { return uuid; }
        int votes() { return votes; }
    }

    /** Set after the first warning, cleared after a successful read. */
    private boolean warnedOnce = false;

    VotingPluginBridge(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /** The top-voter windows topVoters understands. */
    static final String[] WINDOWS = {"alltime", "monthly", "weekly", "daily"};

    List<Voter> topVotersAllTime() {
        return topVoters("alltime");
    }

    /**
     * The top voters within one of VotingPlugin's windows. null when VotingPlugin isn't available
     * or its data couldn't be read.
     */
    List<Voter> topVoters(String window) {
        if (!allowed) return null;
        // Disabled or missing both give null, while an empty list means VotingPlugin answered with
        // no usable entries.
        if (!isAvailable()) return null;

        try {
            VotingPluginMain plugin = VotingPluginMain.getPlugin();
            // The result follows the map's iteration order; no sorting is done here.
            Map<TopVoterPlayer, Integer> top = plugin.getTopVoter(windowOf(window));
            if (top == null) return null;

            List<Voter> out = new ArrayList<>();
            for (Map.Entry<TopVoterPlayer, Integer> entry : top.entrySet()) {
                TopVoterPlayer player = entry.getKey();
                if (player == null) continue;
                String name = player.getPlayerName();
                // Null, empty and whitespace-only names are skipped.
                if (name == null || name.trim().isEmpty()) continue;
                String uuid = player.getUuid() == null ? null : player.getUuid().toString();
                // A null vote count becomes 0.
                out.add(new Voter(name, uuid, entry.getValue() == null ? 0 : entry.getValue()));
            }
            warnedOnce = false;
            return out;
        } catch (RuntimeException | LinkageError e) {
            // Warns once until a read succeeds again.
            if (!warnedOnce) {
                log.warning("VotingPlugin is installed but its API didn't behave as BrineVia expects (likely a version mismatch): " + e);
                warnedOnce = true;
            }
            return null;
        }
    }

    private static TopVoter windowOf(String window) {
        // Matching is case-insensitive; anything else, including null or "yearly", falls back to
        // the all-time window.
        if ("monthly".equalsIgnoreCase(window)) return TopVoter.Monthly;
        if ("weekly".equalsIgnoreCase(window)) return TopVoter.Weekly;
        if ("daily".equalsIgnoreCase(window)) return TopVoter.Daily;
        return TopVoter.AllTime;
    }

    private static boolean isAvailable() {
        Plugin votingPlugin = Bukkit.getPluginManager().getPlugin("VotingPlugin");
        // The plugin must be enabled, not merely present.
        return votingPlugin != null && votingPlugin.isEnabled();
    }
}
