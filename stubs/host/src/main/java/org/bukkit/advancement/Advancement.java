// Stand-in for the Bukkit API's org.bukkit.advancement.Advancement: an advancement of the game.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

/** An advancement and (unless a recipe) how it shows. */
public interface Advancement {
    NamespacedKey getKey();
    AdvancementDisplay getDisplay();
}
