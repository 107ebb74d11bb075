// Stand-in for PlayerAuctions' PlayerAuctionBidEvent: a bid is made on an auction.
package com.olziedev.playerauctions.api.events.auction;

import com.olziedev.playerauctions.api.auction.Auction;

import org.bukkit.event.HandlerList;

/** A bid is made on an auction. */
public final class PlayerAuctionBidEvent extends PlayerAuctionEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerAuctionBidEvent(Auction auction) {
        super(auction);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
