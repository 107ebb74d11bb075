// Stand-in for the Bukkit API's org.bukkit.inventory.Recipe: a recipe the server knows.
package org.bukkit.inventory;

/** Something that makes an item. */
public interface Recipe {
    ItemStack getResult();
}
