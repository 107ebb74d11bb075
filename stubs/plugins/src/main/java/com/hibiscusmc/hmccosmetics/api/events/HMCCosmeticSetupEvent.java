// Stand-in for HMCCosmetics' HMCCosmeticSetupEvent: the catalog has been (re)loaded.
package com.hibiscusmc.hmccosmetics.api.events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired after HMCCosmetics has read its cosmetics, at start and on each reload. */
public final class HMCCosmeticSetupEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
