// Stand-in for PlayerAuctions' PlayerAuctionRemoveEvent: an auction is taken down.
package com.olziedev.playerauctions.api.events.auction;

import com.olziedev.playerauctions.api.auction.Auction;

import org.bukkit.event.HandlerList;

/** An auction is taken down. */
public final class PlayerAuctionRemoveEvent extends PlayerAuctionEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerAuctionRemoveEvent(Auction auction) {
        super(auction);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
