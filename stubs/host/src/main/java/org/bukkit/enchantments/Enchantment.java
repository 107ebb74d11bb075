// Stand-in for the Bukkit API's org.bukkit.enchantments.Enchantment: an enchantment, by its key.
package org.bukkit.enchantments;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;

/** The host knows no fixed list: any key names an enchantment, as the stand-ins' files write them. */
public final class Enchantment {
    private static final Map<NamespacedKey, Enchantment> KNOWN = new ConcurrentHashMap<>();

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    /** The enchantment of this key; null for no key. */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : KNOWN.computeIfAbsent(key, Enchantment::new);
    }

    public NamespacedKey getKey() { return key; }

    @Override public String toString() { return "Enchantment[" + key + "]"; }
}
