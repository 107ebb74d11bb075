// Stand-in for PlayerAuctions' PlayerAuctionSellEvent: an auction is put up.
package com.olziedev.playerauctions.api.events.auction;

import com.olziedev.playerauctions.api.auction.Auction;

/** An auction is put up. */
public final class PlayerAuctionSellEvent extends PlayerAuctionEvent {
    public PlayerAuctionSellEvent(Auction auction) {
        super(auction);
    }
}
