// Stand-in for HMCCosmetics' PlayerCosmeticRemoveEvent: a player is about to take a cosmetic off.
package com.hibiscusmc.hmccosmetics.api.events;

import com.hibiscusmc.hmccosmetics.user.CosmeticUser;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired before a cosmetic is taken off; cancelling it keeps the cosmetic on. */
public final class PlayerCosmeticRemoveEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CosmeticUser user;
    private boolean cancelled;

    public PlayerCosmeticRemoveEvent(CosmeticUser user) {
        this.user = user;
    }

    public CosmeticUser getUser() { return user; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
