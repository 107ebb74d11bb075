// Stand-in for PlotSquared's com.plotsquared.core.PlotSquared: the way in to its plot areas.
package com.plotsquared.core;

import com.plotsquared.core.plot.world.PlotAreaManager;

/** Reads what the enabled PlotSquared stand-in loaded. */
public final class PlotSquared {

    private static final PlotSquared INSTANCE = new PlotSquared();

    private PlotSquared() { }

    public static PlotSquared get() {
        return INSTANCE;
    }

    public PlotAreaManager getPlotAreaManager() {
        return new PlotAreaManager();
    }
}
