// Stand-in for zAuctionHouse's AuctionExpireEvent: an item's time ran out.
package fr.maxlego08.zauctionhouse.api.event.events;

import fr.maxlego08.zauctionhouse.api.event.AuctionEvent;
import fr.maxlego08.zauctionhouse.api.item.Item;

import org.bukkit.event.HandlerList;

/** An item's time ran out. */
public final class AuctionExpireEvent extends AuctionEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public AuctionExpireEvent(Item item) {
        super(item);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
