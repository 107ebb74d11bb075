// Stand-in for PlotSquared's com.plotsquared.core.plot.Plot: a plot, its owner, helpers and merged neighbours.
package com.plotsquared.core.plot;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A plot of an area. Plots merged with a neighbour (either naming the other) form one claim, whose
 * base plot is the one with the lowest id (x, then y).
 */
public final class Plot {
    private final PlotArea area;
    private final PlotId id;
    private final UUID owner;
    private final String alias;
    private final HashSet<UUID> members;
    private final HashSet<UUID> trusted;
    private final long timestamp;
    private final Set<PlotId> merged;

    public Plot(PlotArea area, PlotId id, UUID owner, String alias, HashSet<UUID> members,
                HashSet<UUID> trusted, long timestamp, Set<PlotId> merged) {
        this.area = area;
        this.id = id;
        this.owner = owner;
        this.alias = alias;
        this.members = members;
        this.trusted = trusted;
        this.timestamp = timestamp;
        this.merged = merged;
        area.plots.put(id, this);
    }

    public PlotArea getArea() { return area; }

    public PlotId getId() { return id; }

    public boolean hasOwner() { return owner != null; }

    public UUID getOwner() { return owner; }

    /** The name the owner gave it; empty when it has none. */
    public String getAlias() { return alias; }

    public HashSet<UUID> getMembers() { return members; }

    public HashSet<UUID> getTrusted() { return trusted; }

    /** When the plot was claimed, epoch millis. */
    public long getTimestamp() { return timestamp; }

    /** This plot and every plot merged with it, directly or through others. */
    public Set<Plot> getConnectedPlots() {
        Set<Plot> out = new LinkedHashSet<>();
        Deque<Plot> todo = new ArrayDeque<>();
        todo.add(this);
        while (!todo.isEmpty()) {
            Plot plot = todo.poll();
            if (!out.add(plot)) continue;
            for (Plot other : area.plots.values()) {
                if (plot.merged.contains(other.id) || other.merged.contains(plot.id)) todo.add(other);
            }
        }
        return out;
    }

    /** The base plot of this plot's claim (this one when it stands alone). */
    public Plot getBasePlot(boolean recalculate) {
        return getConnectedPlots().stream()
                .min(Comparator.comparingInt((Plot p) -> p.id.getX()).thenComparingInt(p -> p.id.getY()))
                .orElse(this);
    }
}
