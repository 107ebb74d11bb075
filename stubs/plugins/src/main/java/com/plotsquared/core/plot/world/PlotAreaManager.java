// Stand-in for PlotSquared's com.plotsquared.core.plot.world.PlotAreaManager: the plot areas of every world.
package com.plotsquared.core.plot.world;

import com.brinevia.stubs.plotsquared.PlotSquaredPlugin;
import com.plotsquared.core.plot.PlotArea;

/** The areas of the enabled stand-in. */
public final class PlotAreaManager {

    public PlotArea[] getAllPlotAreas() {
        return PlotSquaredPlugin.areas().toArray(new PlotArea[0]);
    }
}
