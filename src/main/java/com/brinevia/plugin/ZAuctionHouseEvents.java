/*
 * Forwards zAuctionHouse listing changes to one callback: sell, purchase, remove and expire events
 * each run it without reading the event's contents.
 */
package com.brinevia.plugin;

import fr.maxlego08.zauctionhouse.api.event.events.AuctionExpireEvent;
import fr.maxlego08.zauctionhouse.api.event.events.purchase.AuctionPrePurchaseItemEvent;
import fr.maxlego08.zauctionhouse.api.event.events.remove.AuctionRemoveListedItemEvent;
import fr.maxlego08.zauctionhouse.api.event.events.sell.AuctionPreSellEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Runs the given callback whenever a zAuctionHouse listing is sold, bought, removed or expires. */
final class ZAuctionHouseEvents implements Listener {

    private final Runnable changed;

    ZAuctionHouseEvents(Runnable changed) {
        this.changed = changed;
    }

    /**
     * MONITOR with ignoreCancelled means the callback runs only for sell, purchase and removal
     * events that no other listener cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSell(AuctionPreSellEvent e) {
        changed.run();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPurchase(AuctionPrePurchaseItemEvent e) {
        changed.run();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRemove(AuctionRemoveListedItemEvent e) {
        changed.run();
    }

    /**
     * Unlike the other handlers, expiry runs the callback even when the event was cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onExpire(AuctionExpireEvent e) {
        changed.run();
    }
}
