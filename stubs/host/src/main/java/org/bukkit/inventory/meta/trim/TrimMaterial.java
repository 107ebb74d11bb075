// Stand-in for the Bukkit API's org.bukkit.inventory.meta.trim.TrimMaterial: what a trim is made of, by key.
package org.bukkit.inventory.meta.trim;

import org.bukkit.NamespacedKey;

/** A trim material (minecraft:gold, ...). */
public interface TrimMaterial {
    NamespacedKey getKey();
}
