// Stand-in for the Bukkit API's org.bukkit.Material: an item or block kind, named as the game names it.
package org.bukkit;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A kind of item or block. The host knows no fixed list: any well-formed id names a kind, so
 * the items in the stand-ins' files can be any the game has.
 */
public final class Material {
    private static final Map<String, Material> KNOWN = new ConcurrentHashMap<>();

    public static final Material AIR = valueOf("AIR");

    private final String name;

    private Material(String name) {
        this.name = name;
    }

    /** The kind of this upper-case name (DIAMOND_SWORD); IllegalArgumentException for a malformed one. */
    public static Material valueOf(String name) {
        if (name == null || !name.matches("[A-Z0-9_]+")) throw new IllegalArgumentException("No material " + name);
        return KNOWN.computeIfAbsent(name, Material::new);
    }

    /** The kind for "diamond_sword", "minecraft:diamond_sword" or "DIAMOND_SWORD"; null when malformed. */
    public static Material matchMaterial(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.toLowerCase(Locale.ROOT).startsWith("minecraft:")) s = s.substring(10);
        s = s.replace(' ', '_').toUpperCase(Locale.ROOT);
        try { return valueOf(s); } catch (IllegalArgumentException e) { return null; }
    }

    public String name() { return name; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)); }
    public boolean isAir() { return name.equals("AIR") || name.endsWith("_AIR"); }

    @Override public String toString() { return name; }
}
