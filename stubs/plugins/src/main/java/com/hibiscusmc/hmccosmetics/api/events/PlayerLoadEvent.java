// Stand-in for HMCCosmetics' PlayerLoadEvent: a player's cosmetics have been loaded.
package com.hibiscusmc.hmccosmetics.api.events;

import com.hibiscusmc.hmccosmetics.user.CosmeticUser;

import org.bukkit.event.Event;

/** Fired when a player's cosmetics have been loaded. */
public final class PlayerLoadEvent extends Event {
    private final CosmeticUser user;

    public PlayerLoadEvent(CosmeticUser user) {
        this.user = user;
    }

    public CosmeticUser getUser() { return user; }
}
