// Stand-in for zAuctionHouse's fr.maxlego08.zauctionhouse.api.item.StorageType: which storage an item is in.
package fr.maxlego08.zauctionhouse.api.item;

/** Only the listed items are kept by the stand-in. */
public enum StorageType {
    LISTED
}
