// Stand-in for PlayerAuctions' com.olziedev.playerauctions.api.PlayerAuctionsAPI: the way into PlayerAuctions.
package com.olziedev.playerauctions.api;

import com.olziedev.playerauctions.api.auction.Auction;

import java.util.List;

/** The running PlayerAuctions' auctions. */
public abstract class PlayerAuctionsAPI {
    private static volatile PlayerAuctionsAPI instance;

    /** The running PlayerAuctions, or null when it isn't enabled. */
    public static PlayerAuctionsAPI getInstance() {
        return instance;
    }

    /** Set by PlayerAuctions on enable, cleared on disable. */
    public static void setInstance(PlayerAuctionsAPI api) {
        instance = api;
    }

    /** Every auction it holds, expired ones too. */
    public abstract List<Auction> getPlayerAuctions();
}
