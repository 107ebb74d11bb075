// Stand-in for zAuctionHouse's AuctionPreSellEvent: an item is about to be put up.
package fr.maxlego08.zauctionhouse.api.event.events.sell;

import fr.maxlego08.zauctionhouse.api.event.AuctionEvent;
import fr.maxlego08.zauctionhouse.api.item.Item;

import org.bukkit.event.HandlerList;

/** An item is about to be put up. */
public final class AuctionPreSellEvent extends AuctionEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public AuctionPreSellEvent(Item item) {
        super(item);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
