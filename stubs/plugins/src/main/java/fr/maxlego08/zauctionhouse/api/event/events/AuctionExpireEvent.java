// Stand-in for zAuctionHouse's AuctionExpireEvent: an item's time ran out.
package fr.maxlego08.zauctionhouse.api.event.events;

import fr.maxlego08.zauctionhouse.api.event.AuctionEvent;
import fr.maxlego08.zauctionhouse.api.item.Item;

/** An item's time ran out. */
public final class AuctionExpireEvent extends AuctionEvent {
    public AuctionExpireEvent(Item item) {
        super(item);
    }
}
