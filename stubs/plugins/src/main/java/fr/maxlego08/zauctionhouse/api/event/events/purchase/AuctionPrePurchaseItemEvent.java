// Stand-in for zAuctionHouse's AuctionPrePurchaseItemEvent: an item is about to be bought.
package fr.maxlego08.zauctionhouse.api.event.events.purchase;

import fr.maxlego08.zauctionhouse.api.event.AuctionEvent;
import fr.maxlego08.zauctionhouse.api.item.Item;

import org.bukkit.event.HandlerList;

/** An item is about to be bought. */
public final class AuctionPrePurchaseItemEvent extends AuctionEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public AuctionPrePurchaseItemEvent(Item item) {
        super(item);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
