// Stand-in for zAuctionHouse's fr.maxlego08.zauctionhouse.api.AuctionPlugin: the zAuctionHouse plug-in.
package fr.maxlego08.zauctionhouse.api;

import org.bukkit.plugin.Plugin;

/** The plug-in, with its auction manager. */
public interface AuctionPlugin extends Plugin {
    AuctionManager getAuctionManager();
}
