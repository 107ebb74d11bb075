// Stand-in for PlayerAuctions' PlayerAuctionRemoveEvent: an auction is taken down.
package com.olziedev.playerauctions.api.events.auction;

import com.olziedev.playerauctions.api.auction.Auction;

/** An auction is taken down. */
public final class PlayerAuctionRemoveEvent extends PlayerAuctionEvent {
    public PlayerAuctionRemoveEvent(Auction auction) {
        super(auction);
    }
}
