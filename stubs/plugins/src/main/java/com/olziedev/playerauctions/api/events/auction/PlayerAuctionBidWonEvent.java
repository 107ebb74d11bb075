// Stand-in for PlayerAuctions' PlayerAuctionBidWonEvent: a bid auction ends with a winner.
package com.olziedev.playerauctions.api.events.auction;

import com.olziedev.playerauctions.api.auction.Auction;

import org.bukkit.event.HandlerList;

/** A bid auction ends with a winner. */
public final class PlayerAuctionBidWonEvent extends PlayerAuctionEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerAuctionBidWonEvent(Auction auction) {
        super(auction);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
