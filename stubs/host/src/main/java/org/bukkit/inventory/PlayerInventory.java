// Stand-in for the Bukkit API's org.bukkit.inventory.PlayerInventory: what a player wears and holds.
package org.bukkit.inventory;

/** A player's armour and hands. */
public interface PlayerInventory {
    ItemStack getHelmet();
    ItemStack getChestplate();
    ItemStack getLeggings();
    ItemStack getBoots();
    ItemStack getItemInMainHand();
    ItemStack[] getArmorContents();
}
