// Stand-in for PlayerAuctions' com.olziedev.playerauctions.api.auction.Auction: one auction.
package com.olziedev.playerauctions.api.auction;

import com.brinevia.stubs.datafile.DataFile;
import com.olziedev.playerauctions.api.expansion.ACurrency;
import com.olziedev.playerauctions.api.player.APlayer;

import org.bukkit.inventory.ItemStack;

/** An item for sale at a price, or for bids; the expiry is epoch ms, 0 or less for none. */
public final class Auction {
    private final long id;
    private final ItemStack item;
    private final APlayer seller;
    private final ACurrency currency;
    private final String internalCurrency;
    private volatile double price;
    private final long listedAt;
    private final long expireTime;
    private final boolean bidding;

    public Auction(long id, ItemStack item, APlayer seller, ACurrency currency, String internalCurrency,
                   double price, long listedAt, long expireTime, boolean bidding) {
        this.id = id;
        this.item = item;
        this.seller = seller;
        this.currency = currency;
        this.internalCurrency = internalCurrency;
        this.price = price;
        this.listedAt = listedAt;
        this.expireTime = expireTime;
        this.bidding = bidding;
    }

    public long getID() { return id; }
    public ItemStack getItem() { return item; }
    public long getItemAmount() { return item == null ? 0 : item.getAmount(); }
    public APlayer getAuctionPlayer() { return seller; }
    public ACurrency getCurrency() { return currency; }
    public String getInternalCurrency() { return internalCurrency; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
    public long getAuctionDate() { return listedAt; }
    public long getExpireTime() { return expireTime; }
    public boolean isUnlimited() { return expireTime <= 0; }
    public boolean hasExpired() { return !isUnlimited() && System.currentTimeMillis() >= expireTime; }
    public boolean isBidding() { return bidding; }

    /** The item's own name, else its kind in words ("Diamond Sword"); colour codes kept when asked. */
    public String getPrettyItemName(boolean colour) {
        return DataFile.displayName(item, colour);
    }
}
