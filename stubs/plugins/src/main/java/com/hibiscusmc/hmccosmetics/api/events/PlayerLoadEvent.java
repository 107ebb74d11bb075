// Stand-in for HMCCosmetics' PlayerLoadEvent: a player's cosmetics have been loaded.
package com.hibiscusmc.hmccosmetics.api.events;

import com.hibiscusmc.hmccosmetics.user.CosmeticUser;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a player's cosmetics have been loaded. */
public final class PlayerLoadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CosmeticUser user;

    public PlayerLoadEvent(CosmeticUser user) {
        this.user = user;
    }

    public CosmeticUser getUser() { return user; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
