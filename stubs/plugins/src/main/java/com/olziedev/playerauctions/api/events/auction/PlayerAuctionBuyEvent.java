// Stand-in for PlayerAuctions' PlayerAuctionBuyEvent: an auction is bought.
package com.olziedev.playerauctions.api.events.auction;

import com.olziedev.playerauctions.api.auction.Auction;

import org.bukkit.event.HandlerList;

/** An auction is bought. */
public final class PlayerAuctionBuyEvent extends PlayerAuctionEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerAuctionBuyEvent(Auction auction) {
        super(auction);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
