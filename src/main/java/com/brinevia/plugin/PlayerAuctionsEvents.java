/*
 * Bukkit listener that runs the one shared changed callback for five PlayerAuctions events without
 * looking at the events themselves. MONITOR priority with ignoreCancelled means it fires only
 * after other listeners have run and only for actions that went through.
 */
package com.brinevia.plugin;

import com.olziedev.playerauctions.api.events.auction.PlayerAuctionBidEvent;
import com.olziedev.playerauctions.api.events.auction.PlayerAuctionBidWonEvent;
import com.olziedev.playerauctions.api.events.auction.PlayerAuctionBuyEvent;
import com.olziedev.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.olziedev.playerauctions.api.events.auction.PlayerAuctionSellEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Re-pushes the auction feed the moment someone lists, buys, removes or bids
 * on an item, so a change is live on the site without waiting for the next
 * periodic push. The site gets a full fresh list each time.
 */
final class PlayerAuctionsEvents implements Listener {

    private final Runnable changed;

    /**
     * changed runs once per event with no batching, so five quick bids mean five runs.
     */
    PlayerAuctionsEvents(Runnable changed) {
        this.changed = changed;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSell(PlayerAuctionSellEvent e) {
        changed.run();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBuy(PlayerAuctionBuyEvent e) {
        changed.run();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRemove(PlayerAuctionRemoveEvent e) {
        changed.run();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBid(PlayerAuctionBidEvent e) {
        changed.run();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBidWon(PlayerAuctionBidWonEvent e) {
        changed.run();
    }
}
