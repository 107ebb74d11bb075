// Stand-in for zAuctionHouse's AuctionRemoveListedItemEvent: a listed item is taken down.
package fr.maxlego08.zauctionhouse.api.event.events.remove;

import fr.maxlego08.zauctionhouse.api.event.AuctionEvent;
import fr.maxlego08.zauctionhouse.api.item.Item;

/** A listed item is taken down. */
public final class AuctionRemoveListedItemEvent extends AuctionEvent {
    public AuctionRemoveListedItemEvent(Item item) {
        super(item);
    }
}
