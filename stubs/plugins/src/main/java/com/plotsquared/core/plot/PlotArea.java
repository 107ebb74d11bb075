// Stand-in for PlotSquared's com.plotsquared.core.plot.PlotArea: the plots of one world.
package com.plotsquared.core.plot;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** A plot world's area; its plots join it as they are made. */
public final class PlotArea {
    private final String worldName;
    final Map<PlotId, Plot> plots = new LinkedHashMap<>();

    public PlotArea(String worldName) {
        this.worldName = worldName;
    }

    public String getWorldName() { return worldName; }

    public Set<Plot> getPlots() { return new LinkedHashSet<>(plots.values()); }
}
