// Stand-in for HMCCosmetics' PlayerCosmeticRemoveEvent: a player is about to take a cosmetic off.
package com.hibiscusmc.hmccosmetics.api.events;

import com.hibiscusmc.hmccosmetics.user.CosmeticUser;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Fired before a cosmetic is taken off; cancelling it keeps the cosmetic on. */
public final class PlayerCosmeticRemoveEvent extends Event implements Cancellable {
    private final CosmeticUser user;
    private boolean cancelled;

    public PlayerCosmeticRemoveEvent(CosmeticUser user) {
        this.user = user;
    }

    public CosmeticUser getUser() { return user; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }}
