// Stand-in for zAuctionHouse's fr.maxlego08.zauctionhouse.api.item.ItemStatus: whether an item can be bought now.
package fr.maxlego08.zauctionhouse.api.item;

/** Available, or held while someone buys it. */
public enum ItemStatus {
    AVAILABLE, IS_BEING_PURCHASED
}
