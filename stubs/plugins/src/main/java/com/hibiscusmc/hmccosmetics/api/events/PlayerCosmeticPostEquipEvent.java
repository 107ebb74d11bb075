// Stand-in for HMCCosmetics' PlayerCosmeticPostEquipEvent: a player has put a cosmetic on.
package com.hibiscusmc.hmccosmetics.api.events;

import com.hibiscusmc.hmccosmetics.user.CosmeticUser;

import org.bukkit.event.Event;

/** Fired when a player has put a cosmetic on. */
public final class PlayerCosmeticPostEquipEvent extends Event {
    private final CosmeticUser user;

    public PlayerCosmeticPostEquipEvent(CosmeticUser user) {
        this.user = user;
    }

    public CosmeticUser getUser() { return user; }
}
