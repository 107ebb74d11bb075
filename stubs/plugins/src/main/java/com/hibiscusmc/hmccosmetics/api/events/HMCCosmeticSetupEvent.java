// Stand-in for HMCCosmetics' HMCCosmeticSetupEvent: the catalog has been (re)loaded.
package com.hibiscusmc.hmccosmetics.api.events;

import org.bukkit.event.Event;

/** Fired after HMCCosmetics has read its cosmetics, at start and on each reload. */
public final class HMCCosmeticSetupEvent extends Event {}
