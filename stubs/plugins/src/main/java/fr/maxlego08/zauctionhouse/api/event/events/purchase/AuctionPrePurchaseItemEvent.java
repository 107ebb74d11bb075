// Stand-in for zAuctionHouse's AuctionPrePurchaseItemEvent: an item is about to be bought.
package fr.maxlego08.zauctionhouse.api.event.events.purchase;

import fr.maxlego08.zauctionhouse.api.event.AuctionEvent;
import fr.maxlego08.zauctionhouse.api.item.Item;

/** An item is about to be bought. */
public final class AuctionPrePurchaseItemEvent extends AuctionEvent {
    public AuctionPrePurchaseItemEvent(Item item) {
        super(item);
    }
}
