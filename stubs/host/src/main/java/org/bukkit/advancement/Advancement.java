// Stand-in for the Bukkit API's org.bukkit.advancement.Advancement: an advancement of the game.
package org.bukkit.advancement;

import java.util.Collection;

import org.bukkit.NamespacedKey;

/** An advancement, with its criteria and (unless hidden or a recipe) how it shows. */
public interface Advancement {
    NamespacedKey getKey();
    Collection<String> getCriteria();
    AdvancementDisplay getDisplay();
}
