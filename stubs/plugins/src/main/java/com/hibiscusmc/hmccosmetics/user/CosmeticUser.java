// Stand-in for HMCCosmetics' CosmeticUser: one player's worn and owned cosmetics.
package com.hibiscusmc.hmccosmetics.user;

import com.hibiscusmc.hmccosmetics.cosmetic.Cosmetic;
import com.hibiscusmc.hmccosmetics.cosmetic.CosmeticSlot;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A player's cosmetics: what they wear by slot, their dyes, what they own, and whether hidden. */
public final class CosmeticUser {
    private final UUID id;
    private final Map<CosmeticSlot, Cosmetic> worn = new ConcurrentHashMap<>();
    private final Map<CosmeticSlot, Color> colours = new ConcurrentHashMap<>();
    private final Set<String> owned = ConcurrentHashMap.newKeySet();
    private volatile boolean hidden;

    public CosmeticUser(UUID id) {
        this.id = id;
    }

    public UUID getUniqueId() { return id; }

    /** The online player, or null. */
    public Player getPlayer() { return Bukkit.getPlayer(id); }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public Cosmetic getCosmetic(CosmeticSlot slot) { return worn.get(slot); }

    /** The item shown for a worn cosmetic. */
    public ItemStack getUserCosmeticItem(Cosmetic cosmetic) { return cosmetic.getItem(); }

    public Color getCosmeticColor(CosmeticSlot slot) { return colours.get(slot); }

    /** Whether the player owns the cosmetic; the wardrobe flag changes nothing here. */
    public boolean canEquipCosmetic(Cosmetic cosmetic, boolean ignoreWardrobe) {
        return owned.contains(cosmetic.getId());
    }

    /** Wears the cosmetic in its slot, with a dye or none. */
    public void addPlayerCosmetic(Cosmetic cosmetic, Color colour) {
        worn.put(cosmetic.getSlot(), cosmetic);
        if (colour == null) colours.remove(cosmetic.getSlot()); else colours.put(cosmetic.getSlot(), colour);
    }

    public void removeCosmeticSlot(CosmeticSlot slot) {
        worn.remove(slot);
        colours.remove(slot);
    }

    /** Every worn cosmetic, by slot. */
    public Map<CosmeticSlot, Cosmetic> getCosmetics() { return Map.copyOf(worn); }

    /** The ids of the cosmetics the player owns. */
    public Set<String> owned() { return owned; }
}
