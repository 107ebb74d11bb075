// Stand-in for zAuctionHouse's fr.maxlego08.zauctionhouse.api.item.Item: something in the auction house.
package fr.maxlego08.zauctionhouse.api.item;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

/** An item for sale: who sells it, its price and when it was listed and expires. */
public interface Item {
    int getId();
    ItemStatus getStatus();
    boolean isExpired();
    String getItemDisplay();
    BigDecimal getPrice();
    String getFormattedPrice();
    String getEconomyName();
    UUID getSellerUniqueId();
    String getSellerName();
    Date getCreatedAt();
    Date getExpiredAt();
    int getAmount();
}
