// Stand-in for the Bukkit API's org.bukkit.Color: an RGB colour (dyes).
package org.bukkit;

/** An opaque RGB colour. */
public final class Color {
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    public static Color fromRGB(int rgb) { return new Color(rgb); }

    public int asRGB() { return rgb; }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return "Color:[rgb0x" + Integer.toHexString(rgb).toUpperCase() + "]"; }
}
