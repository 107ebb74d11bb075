// Stand-in for zAuctionHouse's AuctionPreSellEvent: an item is about to be put up.
package fr.maxlego08.zauctionhouse.api.event.events.sell;

import fr.maxlego08.zauctionhouse.api.event.AuctionEvent;
import fr.maxlego08.zauctionhouse.api.item.Item;

/** An item is about to be put up. */
public final class AuctionPreSellEvent extends AuctionEvent {
    public AuctionPreSellEvent(Item item) {
        super(item);
    }
}
