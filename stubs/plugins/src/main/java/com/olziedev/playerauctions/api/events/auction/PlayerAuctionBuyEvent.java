// Stand-in for PlayerAuctions' PlayerAuctionBuyEvent: an auction is bought.
package com.olziedev.playerauctions.api.events.auction;

import com.olziedev.playerauctions.api.auction.Auction;

/** An auction is bought. */
public final class PlayerAuctionBuyEvent extends PlayerAuctionEvent {
    public PlayerAuctionBuyEvent(Auction auction) {
        super(auction);
    }
}
