package com.brinevia.plugin;

import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Something that has an auction house.
 */
interface AuctionSource {

    /** The house's name, sent with each of its listings. */
    String name();

    /**
     * The listings the house currently has.
     *
     * @param max the most listings wanted
     */
    List<Listing> listings(int max);

    /**
     * One listing, as it goes to the site.
     *
     * @param id        unique within its house; the house's name is prepended when sent
     * @param item      the item, which is what gets drawn
     * @param title     the listing's label, if any; blank is left off
     * @param priceText the price as the house words it, if it does
     * @param listedAt  when it was listed
     * @param expiresAt when it expires, or null
     * @param bid       whether the price is a current bid
     * @param amount    the amount listed
     */
    record Listing(String id, ItemStack item, String title, double price, String priceText, String currency,
                   UUID seller, String sellerName, long listedAt, Long expiresAt, boolean bid, long amount) {
    }
}
