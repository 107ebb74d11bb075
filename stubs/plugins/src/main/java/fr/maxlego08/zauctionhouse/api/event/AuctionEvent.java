// Stand-in for zAuctionHouse's auction events: what they share, the item and cancelling.
package fr.maxlego08.zauctionhouse.api.event;

import fr.maxlego08.zauctionhouse.api.item.Item;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** An event about one item; a cancelled one doesn't happen. */
public abstract class AuctionEvent extends Event implements Cancellable {
    private final Item item;
    private boolean cancelled;

    protected AuctionEvent(Item item) {
        this.item = item;
    }

    public Item getAuctionItem() { return item; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
