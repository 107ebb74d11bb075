// Stand-in for zAuctionHouse's fr.maxlego08.zauctionhouse.api.AuctionManager: where the items are kept.
package fr.maxlego08.zauctionhouse.api;

import fr.maxlego08.zauctionhouse.api.item.Item;
import fr.maxlego08.zauctionhouse.api.item.StorageType;

import java.util.List;

/** The items of each storage. */
public interface AuctionManager {
    List<Item> getItems(StorageType storage);
}
