// Stand-in for PlayerAuctions' PlayerAuctionBidWonEvent: a bid auction ends with a winner.
package com.olziedev.playerauctions.api.events.auction;

import com.olziedev.playerauctions.api.auction.Auction;

/** A bid auction ends with a winner. */
public final class PlayerAuctionBidWonEvent extends PlayerAuctionEvent {
    public PlayerAuctionBidWonEvent(Auction auction) {
        super(auction);
    }
}
