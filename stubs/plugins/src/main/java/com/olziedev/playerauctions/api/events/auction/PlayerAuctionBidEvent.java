// Stand-in for PlayerAuctions' PlayerAuctionBidEvent: a bid is made on an auction.
package com.olziedev.playerauctions.api.events.auction;

import com.olziedev.playerauctions.api.auction.Auction;

/** A bid is made on an auction. */
public final class PlayerAuctionBidEvent extends PlayerAuctionEvent {
    public PlayerAuctionBidEvent(Auction auction) {
        super(auction);
    }
}
