// Stand-in for PlotSquared's com.plotsquared.core.plot.PlotId: a plot's place in its area.
package com.plotsquared.core.plot;

/** A plot's x and y in its area's grid, written "x;y". */
public final class PlotId {
    private final int x;
    private final int y;

    private PlotId(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The id written "x;y" (a comma works too). */
    public static PlotId fromString(String text) {
        String[] at = text.split("[;,]");
        return new PlotId(Integer.parseInt(at[0].trim()), Integer.parseInt(at[1].trim()));
    }

    public int getX() { return x; }

    public int getY() { return y; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlotId other && other.x == x && other.y == y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return x + ";" + y;
    }
}
