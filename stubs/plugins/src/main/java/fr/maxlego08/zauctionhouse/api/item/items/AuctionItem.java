// Stand-in for zAuctionHouse's fr.maxlego08.zauctionhouse.api.item.items.AuctionItem: items sold together at one price.
package fr.maxlego08.zauctionhouse.api.item.items;

import fr.maxlego08.zauctionhouse.api.item.Item;
import fr.maxlego08.zauctionhouse.api.item.ItemStatus;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** One listing of one or more stacks; its expiry may be null (never). */
public final class AuctionItem implements Item {
    private final int id;
    private final ItemStatus status;
    private final UUID seller;
    private final String sellerName;
    private final List<ItemStack> stacks;
    private final String display;
    private final BigDecimal price;
    private final String formattedPrice;
    private final String economyName;
    private final Date createdAt;
    private final Date expiredAt;

    public AuctionItem(int id, ItemStatus status, UUID seller, String sellerName, List<ItemStack> stacks, String display,
                       BigDecimal price, String formattedPrice, String economyName, Date createdAt, Date expiredAt) {
        this.id = id;
        this.status = status;
        this.seller = seller;
        this.sellerName = sellerName;
        this.stacks = List.copyOf(stacks);
        this.display = display;
        this.price = price;
        this.formattedPrice = formattedPrice;
        this.economyName = economyName;
        this.createdAt = createdAt;
        this.expiredAt = expiredAt;
    }

    public List<ItemStack> getItemStacks() { return stacks; }

    @Override public int getId() { return id; }
    @Override public ItemStatus getStatus() { return status; }
    @Override public boolean isExpired() { return expiredAt != null && System.currentTimeMillis() >= expiredAt.getTime(); }
    @Override public String getItemDisplay() { return display; }
    @Override public BigDecimal getPrice() { return price; }
    @Override public String getFormattedPrice() { return formattedPrice; }
    @Override public String getEconomyName() { return economyName; }
    @Override public UUID getSellerUniqueId() { return seller; }
    @Override public String getSellerName() { return sellerName; }
    @Override public Date getCreatedAt() { return createdAt; }
    @Override public Date getExpiredAt() { return expiredAt; }
    @Override public int getAmount() { return stacks.isEmpty() ? 0 : stacks.get(0).getAmount(); }
}
