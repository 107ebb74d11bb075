// Stand-in for PlayerAuctions' auction events: what they share, the auction and cancelling.
package com.olziedev.playerauctions.api.events.auction;

import com.olziedev.playerauctions.api.auction.Auction;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An auction event; a cancelled one doesn't happen. */
public abstract class PlayerAuctionEvent extends Event implements Cancellable {
    private final Auction auction;
    private boolean cancelled;

    protected PlayerAuctionEvent(Auction auction) {
        this.auction = auction;
    }

    public Auction getPlayerAuction() { return auction; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
