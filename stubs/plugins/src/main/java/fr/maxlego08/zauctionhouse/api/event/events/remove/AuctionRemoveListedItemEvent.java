// Stand-in for zAuctionHouse's AuctionRemoveListedItemEvent: a listed item is taken down.
package fr.maxlego08.zauctionhouse.api.event.events.remove;

import fr.maxlego08.zauctionhouse.api.event.AuctionEvent;
import fr.maxlego08.zauctionhouse.api.item.Item;

import org.bukkit.event.HandlerList;

/** A listed item is taken down. */
public final class AuctionRemoveListedItemEvent extends AuctionEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public AuctionRemoveListedItemEvent(Item item) {
        super(item);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
