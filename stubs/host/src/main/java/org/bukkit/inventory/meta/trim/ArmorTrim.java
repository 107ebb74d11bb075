// Stand-in for the Bukkit API's org.bukkit.inventory.meta.trim.ArmorTrim: a trim's material and pattern.
package org.bukkit.inventory.meta.trim;

/** A trim: what it is made of and its pattern. */
public final class ArmorTrim {
    private final TrimMaterial material;
    private final TrimPattern pattern;

    public ArmorTrim(TrimMaterial material, TrimPattern pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    public TrimMaterial getMaterial() { return material; }
    public TrimPattern getPattern() { return pattern; }
}
