// Stand-in for PlayerAuctions' PlayerAuctionSellEvent: an auction is put up.
package com.olziedev.playerauctions.api.events.auction;

import com.olziedev.playerauctions.api.auction.Auction;

import org.bukkit.event.HandlerList;

/** An auction is put up. */
public final class PlayerAuctionSellEvent extends PlayerAuctionEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerAuctionSellEvent(Auction auction) {
        super(auction);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
