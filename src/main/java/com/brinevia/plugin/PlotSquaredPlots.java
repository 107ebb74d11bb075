/*
 * Lists PlotSquared claims as directory entries, answers which claim a player belongs to, and
 * builds a map from player to claim. All three walk every plot in every plot area. A merged claim
 * appears as several plot objects that share one base plot, so each method works on the base plot
 * and keeps a seen-set so each claim is read once. Every PlotSquared call is wrapped in catches
 * for Exception and LinkageError, so a missing or changed plugin gives an empty list or null. A
 * single warning flag limits the directory failure message to one per failure streak.
 */
package com.brinevia.plugin;

import com.brinevia.core.TownSource;
import com.plotsquared.core.PlotSquared;
import com.plotsquared.core.plot.Plot;
import com.plotsquared.core.plot.PlotArea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * PlotSquared plots, offered to the site as "plots".
 *
 * Every read is guarded, so a PlotSquared that isn't installed — or one
 * whose API changed in an update — degrades to an empty list or null
 * instead of throwing.
 *
 * API used:
 * <ul>
 *   <li>{@code PlotSquared.get().getPlotAreaManager().getAllPlotAreas()}</li>
 *   <li>{@code PlotArea.getPlots()} (worlds may carry several areas)</li>
 *   <li>{@code Plot#getOwner()} → name · {@code Plot#getAlias()} / id →
 *       name · {@code Plot#getMembers()}+{@code getTrusted()} → members ·
 *       {@code Plot#getConnectedPlots()} → grouped claim size ·
 *       {@code Plot#getTimestamp()} → founded · {@code Plot#getArea()} → world</li>
 * </ul>
 */
final class PlotSquaredPlots implements TownSource {
    private final Logger log;
    /** Operator kill-switch. */
    private final boolean allowed;
    /**
     * Set after the first failed directory read and cleared by a successful one, so the warning
     * appears once per streak of failures.
     */
    private boolean warnedOnce;

    PlotSquaredPlots(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /** Plugin present AND its API class loadable. */
    static boolean installed() {
        // A registered plugin alone is not enough. The core class must also load from this
        // classloader, or later casts and calls would fail with linkage errors.
        if (Bukkit.getPluginManager().getPlugin("PlotSquared") == null) return false;
        try {
            Class.forName("com.plotsquared.core.PlotSquared");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            // The jar is there but isn't one we can drive. Treat it as
            // not-installed rather than half-work.
            return false;
        }
    }

    @Override public String noun() { return "plot"; }

    /**
     * Both conditions are checked again on every call, so a plugin that is removed or disabled
     * while the server runs is picked up without a restart.
     */
    @Override public boolean isAvailable() { return allowed && installed(); }

    @Override
    public List<Town> towns(int limit) {
        List<Town> out = new ArrayList<>();
        // If this source is disabled or PlotSquared is missing, callers get an empty mutable list
        // rather than null.
        if (!isAvailable()) return out;
        try {
            // Collect base plots once (a merged claim appears as many plot
            // objects sharing one base plot), biggest first so the limit
            // keeps the largest claims.
            List<Plot> plots = new ArrayList<>();
            Set<Plot> seen = new HashSet<>();
            for (Plot plot : allPlots()) {
                // Unowned plots are not claims and are skipped before any base-plot lookup.
                if (plot == null || !plot.hasOwner()) continue;
                Plot base = plot.getBasePlot(false);
                if (!seen.add(base)) continue;   // another member of an already-kept claim
                plots.add(base);
            }
            // Sorts in descending order of connected-plot count, so a claim made of four merged
            // plots comes before a single plot. The order among equal sizes follows the plot-area
            // iteration.
            Collections.sort(plots, new Comparator<Plot>() {
                @Override public int compare(Plot a, Plot b) {
                    return Integer.compare(size(b), size(a));
                }
            });
            for (Plot plot : plots) {
                // A limit of zero or less stops before the first entry and returns an empty list.
                if (out.size() >= limit) break;
                out.add(convert(plot));
            }
            // Clears the flag only after a full pass, so the next failure logs a warning again.
            warnedOnce = false;
        } catch (Exception | LinkageError e) {
            // LinkageError too: the jar may half-load. One warning, then quiet.
            if (!warnedOnce) {
                log.warning("PlotSquared is installed but its plot list couldn't be read ("
                        + e + "). The directory on your site will be empty until this is resolved.");
                warnedOnce = true;
            }
        }
        // If something throws mid-loop, the list still holds the entries converted before the
        // failure.
        return out;
    }

    private static List<Plot> allPlots() {
        List<Plot> out = new ArrayList<>();
        for (PlotArea area : PlotSquared.get().getPlotAreaManager().getAllPlotAreas()) {
            // A world can hold several plot areas, so the plots of every non-null area are pooled
            // into one flat list.
            if (area != null) out.addAll(area.getPlots());
        }
        return out;
    }

    private static int size(Plot plot) {
        // Counts the plots merged into this claim. A lone plot counts 1, and so does any plot
        // whose lookup throws, so sorting never fails on one bad plot.
        try { return plot.getConnectedPlots().size(); }
        catch (Exception | LinkageError e) { return 1; }
    }

    private static Town convert(Plot plot) {
        String owner = null;
        try {
            UUID id = plot.getOwner();
            if (id != null) {
                OfflinePlayer player = Bukkit.getOfflinePlayer(id);
                // Bukkit may return a player with no known name, which leaves the owner null.
                owner = player == null ? null : player.getName();
            }
        } catch (Exception | LinkageError e) { /* leave owner null */ }

        String name = null;
        try {
            String alias = plot.getAlias();
            if (alias != null && !alias.trim().isEmpty()) name = alias;
        } catch (Exception | LinkageError e) { /* no alias */ }
        // Names fall back in order: a non-blank alias, then the plot id, then "<owner>'s plot",
        // then just "Plot".
        if (name == null) {
            try { name = plot.getId().toString(); }            // the plot id still serves as a label
            catch (Exception | LinkageError e) { name = owner == null ? "Plot" : owner + "'s plot"; }
        }

        // Counts the owner plus members and trusted players. For example, two members and one
        // trusted player give 4. If either list fails, the count is 1.
        int members = 1;  try { members = 1 + plot.getMembers().size() + plot.getTrusted().size(); }
                          catch (Exception | LinkageError e) { /* owner only */ }
        Long founded = null;
        // A timestamp of zero or less is treated as unknown rather than as the epoch.
        try { long at = plot.getTimestamp(); if (at > 0) founded = at; }
        catch (Exception | LinkageError e) { /* unknown */ }
        String world = null;
        try { world = plot.getArea() == null ? null : plot.getArea().getWorldName(); }
        catch (Exception | LinkageError e) { /* unknown */ }

        return new Town(name, owner, members, size(plot), world, null, founded, null, null);
    }

    /** The alias (or id) of the base plot of the first plot this player
     *  owns — a plot's "group". */
    @Override
    public String groupOf(UUID uuid, String name) {
        if (!isAvailable()) return null;
        try {
            for (Plot plot : allPlots()) {
                // Only ownership counts here; members and trusted players are not matched. "First"
                // follows plot-area iteration order. A null uuid throws, which is caught, and
                // yields null.
                if (plot != null && plot.hasOwner() && uuid.equals(plot.getOwner())) {
                    Plot base = plot.getBasePlot(false);
                    String alias = base.getAlias();
                    // The label uses the same alias-or-id rule as the directory, so this group
                    // name matches the directory's name for the claim.
                    return (alias != null && !alias.trim().isEmpty()) ? alias : base.getId().toString();
                }
            }
            return null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** The whole PlotSquared membership map — one pass, keyed by UUID (owner,
     *  members, trusted). null when unavailable, or when the read threw
     *  part-way, so a partial map is never returned as if it were complete. */
    @Override
    public Map<UUID, String> memberships() {
        if (!isAvailable()) return null;
        Map<UUID, String> out = new HashMap<>();
        try {
            Set<Plot> seen = new HashSet<>();
            // Where a player belongs to several claims, HashMap.put lets the claim read last win.
            for (Plot plot : allPlots()) {
                if (plot == null || !plot.hasOwner()) continue;
                Plot base = plot.getBasePlot(false);
                if (!seen.add(base)) continue;              // another piece of an already-read claim
                String alias = base.getAlias();
                String name = (alias == null || alias.trim().isEmpty()) ? base.getId().toString() : alias;
                UUID owner = base.getOwner();
                // The owner is written first, then members, then trusted players, and all three
                // use the claim's one label.
                if (owner != null) out.put(owner, name);
                for (UUID member : base.getMembers()) out.put(member, name);
                for (UUID trusted : base.getTrusted()) out.put(trusted, name);
            }
            return out;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

}
