/*
 * Turns zAuctionHouse's listed items into Listing values, up to a given number. find() builds an
 * instance only when zAuctionHouse is enabled, its StorageType class loads, and its plugin object
 * implements AuctionPlugin. listings then reads the listed storage again on every call.
 */
package com.brinevia.plugin;

import fr.maxlego08.zauctionhouse.api.AuctionPlugin;
import fr.maxlego08.zauctionhouse.api.item.Item;
import fr.maxlego08.zauctionhouse.api.item.ItemStatus;
import fr.maxlego08.zauctionhouse.api.item.StorageType;
import fr.maxlego08.zauctionhouse.api.item.items.AuctionItem;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * zAuctionHouse's listed items, read from the auction manager's listed storage and filtered to
 * those that are available and not expired.
 */
final class ZAuctionHouseListings implements AuctionSource {

    private final AuctionPlugin plugin;

    ZAuctionHouseListings(AuctionPlugin plugin) {
        this.plugin = plugin;
    }

    /** Null unless zAuctionHouse is installed, enabled and has the expected API. */
    static ZAuctionHouseListings find() {
        Plugin p = Bukkit.getPluginManager().getPlugin("zAuctionHouse");
        if (p == null || !p.isEnabled()) return null;
        try {
            Class.forName("fr.maxlego08.zauctionhouse.api.item.StorageType");
        } catch (ClassNotFoundException | LinkageError e) {
            return null; // a zAuctionHouse without this API
        }
        // The instanceof check means a plugin registered under that name but of another type gives
        // null.
        return p instanceof AuctionPlugin auctionPlugin ? new ZAuctionHouseListings(auctionPlugin) : null;
    }

    public String name() {
        return "zAuctionHouse";
    }

    public List<Listing> listings(int max) {
        List<Listing> out = new ArrayList<>();
        for (Item i : plugin.getAuctionManager().getItems(StorageType.LISTED)) {
            // Counts only added listings, so skipped items don't use up the limit; a max of 0 or
            // less gives an empty list.
            if (out.size() >= max) break;
            if (!(i instanceof AuctionItem sale)) continue;
            // Only AVAILABLE items that are not expired are kept.
            if (i.getStatus() != ItemStatus.AVAILABLE || i.isExpired()) continue;
            List<ItemStack> stacks = sale.getItemStacks();
            // The first stack stands for the whole listing, and items without one are skipped.
            if (stacks == null || stacks.isEmpty() || stacks.get(0) == null) continue;
            // A missing price becomes 0.0 and a missing creation time becomes 0, while a missing
            // expiry stays null.
            out.add(new Listing(String.valueOf(i.getId()), stacks.get(0), i.getItemDisplay(),
                    i.getPrice() == null ? 0.0 : i.getPrice().doubleValue(), i.getFormattedPrice(),
                    i.getEconomyName(), i.getSellerUniqueId(), i.getSellerName(),
                    i.getCreatedAt() == null ? 0L : i.getCreatedAt().getTime(),
                    i.getExpiredAt() == null ? null : Long.valueOf(i.getExpiredAt().getTime()),
                    false, i.getAmount()));
        }
        return out;
    }

}
