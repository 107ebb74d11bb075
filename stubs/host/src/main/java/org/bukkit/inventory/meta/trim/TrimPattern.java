// Stand-in for the Bukkit API's org.bukkit.inventory.meta.trim.TrimPattern: a trim's pattern, by key.
package org.bukkit.inventory.meta.trim;

import org.bukkit.NamespacedKey;

/** A trim pattern (minecraft:coast, ...). */
public interface TrimPattern {
    NamespacedKey getKey();
}
