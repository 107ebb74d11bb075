// Stand-in for HMCCosmetics' Cosmetic: one cosmetic of the catalog.
package com.hibiscusmc.hmccosmetics.cosmetic;

import org.bukkit.inventory.ItemStack;

/** A cosmetic: its id, the slot it is worn in, whether it takes a dye, and its item. */
public final class Cosmetic {
    private final String id;
    private final CosmeticSlot slot;
    private final boolean dyeable;
    private final ItemStack item;

    public Cosmetic(String id, CosmeticSlot slot, boolean dyeable, ItemStack item) {
        this.id = id;
        this.slot = slot;
        this.dyeable = dyeable;
        this.item = item;
    }

    public String getId() { return id; }
    public CosmeticSlot getSlot() { return slot; }
    public boolean isDyeable() { return dyeable; }

    /** A copy of the cosmetic's item. */
    public ItemStack getItem() { return item == null ? null : item.clone(); }
}
