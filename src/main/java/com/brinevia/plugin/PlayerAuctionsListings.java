/*
 * Implements AuctionSource by walking PlayerAuctionsAPI's auctions and turning each live one into
 * a Listing, stopping at max. Seller and currency fields become null when absent, priceText()
 * renders the price with the currency's prefix, and expiresAt() turns the expiry into an absolute
 * time. installed() checks both the plugin and the API class that listings() uses directly.
 */
package com.brinevia.plugin;

import com.olziedev.playerauctions.api.PlayerAuctionsAPI;
import com.olziedev.playerauctions.api.auction.Auction;
import com.olziedev.playerauctions.api.expansion.ACurrency;
import com.olziedev.playerauctions.api.player.APlayer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;

/**
 * Reads the live listings out of PlayerAuctions. Only listings that have not
 * expired and still hold an item are offered.
 */
final class PlayerAuctionsListings implements AuctionSource {

    /**
     * Whether PlayerAuctions is usable from here. Both halves matter: the plugin
     * may not be loaded at all, and it may be a build where the API class this
     * relies on is absent.
     */
    static boolean installed() {
        if (Bukkit.getPluginManager().getPlugin("PlayerAuctions") == null) return false;
        try {
            // Only loads the class to prove it exists; a missing or incompatible class lands in
            // the catch.
            Class.forName("com.olziedev.playerauctions.api.PlayerAuctionsAPI");
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    @Override
    public String name() {
        return "PlayerAuctions";
    }

    @Override
    public List<Listing> listings(int max) {
        PlayerAuctionsAPI api = PlayerAuctionsAPI.getInstance();
        List<Listing> out = new ArrayList<>();
        if (api == null) return out;

        for (Auction auction : api.getPlayerAuctions()) {
            // The cap is checked before each auction, so at most max listings come back, and a max
            // of 0 or less gives an empty list.
            if (out.size() >= max) break;
            // Expired or itemless auctions are skipped without counting toward max.
            if (auction.hasExpired() || auction.getItem() == null) continue;

            APlayer seller = auction.getAuctionPlayer();
            ACurrency currency = auction.getCurrency();
            String prefix = currency == null ? null : currency.getCurrencyPrefix(auction.getInternalCurrency());

            out.add(new Listing(
                    String.valueOf(auction.getID()),
                    auction.getItem(),
                    auction.getPrettyItemName(false),
                    auction.getPrice(),
                    priceText(prefix, auction.getPrice()),
                    currency == null ? null : currency.getCurrencyName(),
                    seller == null ? null : seller.getUUID(),
                    seller == null ? null : seller.getName(),
                    auction.getAuctionDate(),
                    expiresAt(auction),
                    auction.isBidding(),
                    auction.getItemAmount()));
        }
        return out;
    }

    /**
     * The listing's price rendered with its currency prefix, so the browse
     * screen can show "🛡️ 500" or "$25" instead of a bare number. Built by
     * substituting the price into the prefix's {@code %price%}, or appending it
     * when there is none. Null when there is no prefix to show, in which case
     * the number stands on its own.
     */
    static String priceText(String prefix, double price) {
        if (prefix == null || prefix.isBlank()) return null;
        String number = AuctionFeed.number(price);
        String out = prefix.contains("%price%")
                ? prefix.replace("%price%", number)
                : prefix + number;
        // Runs of whitespace collapse to one space, so a prefix "Coins:  %price%" renders as
        // "Coins: " followed by the number.
        out = out.replaceAll("\\s+", " ").trim();
        // A result equal to the bare number adds nothing, so it is null too, as when the prefix is
        // just "%price%".
        return out.isEmpty() || out.equals(number) ? null : out;
    }

    /**
     * When the listing comes off, as a Unix-ms timestamp. Null when it never
     * does.
     *
     * <p>A value too large to be an interval is taken to be a moment already;
     * a smaller one is taken as time left from now.
     */
    static Long expiresAt(Auction auction) {
        long raw = auction.getExpireTime();
        if (auction.isUnlimited() || raw <= 0) return null;
        // The threshold of 1,000,000,000,000 ms is about 31.7 years: 3,600,000 is read as one hour
        // from now, while a value at or past the threshold is kept as an absolute epoch-ms.
        return raw < 1_000_000_000_000L ? System.currentTimeMillis() + raw : raw;
    }
}
