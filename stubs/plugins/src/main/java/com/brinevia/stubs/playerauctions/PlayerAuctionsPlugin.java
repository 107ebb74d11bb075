// Stand-in for the PlayerAuctions plug-in: its currencies and auctions from plugins/PlayerAuctions/auctions.yml; the pa command sells, buys, removes, bids and ends bids, firing its events.
package com.brinevia.stubs.playerauctions;

import com.brinevia.stubs.datafile.DataFile;
import com.olziedev.playerauctions.api.PlayerAuctionsAPI;
import com.olziedev.playerauctions.api.auction.Auction;
import com.olziedev.playerauctions.api.events.auction.PlayerAuctionBidEvent;
import com.olziedev.playerauctions.api.events.auction.PlayerAuctionBidWonEvent;
import com.olziedev.playerauctions.api.events.auction.PlayerAuctionBuyEvent;
import com.olziedev.playerauctions.api.events.auction.PlayerAuctionEvent;
import com.olziedev.playerauctions.api.events.auction.PlayerAuctionRemoveEvent;
import com.olziedev.playerauctions.api.events.auction.PlayerAuctionSellEvent;
import com.olziedev.playerauctions.api.expansion.ACurrency;
import com.olziedev.playerauctions.api.player.APlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * auctions.yml: currencies (key: name, prefix, prefixes for inner currencies), duration-hours
 * for new auctions, and auctions (id, seller uuid, seller-name, item, price, currency,
 * internal-currency, listed and expires in epoch ms, 0 never; bid). Each change is written back.
 */
public final class PlayerAuctionsPlugin extends JavaPlugin {
    private static final String FILE = "auctions.yml";

    private Map<String, Object> data = new LinkedHashMap<>();
    private final Map<String, ACurrency> currencies = new LinkedHashMap<>();
    /** Each auction with its entry in the file. */
    private final Map<Auction, Map<String, Object>> auctions = new LinkedHashMap<>();

    @Override
    public void onEnable() {
        data = DataFile.load(this, FILE);
        if (data.get("currencies") instanceof Map<?, ?> all) all.forEach((key, value) -> {
            Map<?, ?> c = value instanceof Map<?, ?> m ? m : Map.of();
            Map<String, String> inner = new LinkedHashMap<>();
            if (c.get("prefixes") instanceof Map<?, ?> p) p.forEach((k, v) -> inner.put(String.valueOf(k), String.valueOf(v)));
            currencies.put(String.valueOf(key), new ACurrency(String.valueOf(c.get("name")),
                    c.get("prefix") == null ? null : String.valueOf(c.get("prefix")), inner));
        });
        for (Map<String, Object> entry : DataFile.maps(data.get("auctions"))) {
            try {
                auctions.put(auction(entry), entry);
            } catch (RuntimeException e) {
                getLogger().warning(FILE + ": left out auction " + entry.get("id") + ": " + e.getMessage());
            }
        }
        PlayerAuctionsAPI.setInstance(new PlayerAuctionsAPI() {
            @Override
            public List<Auction> getPlayerAuctions() {
                synchronized (auctions) { return new ArrayList<>(auctions.keySet()); }
            }
        });
        getLogger().info(auctions.size() + " auction(s) in " + currencies.size() + " currency(ies)");
    }

    @Override
    public void onDisable() {
        PlayerAuctionsAPI.setInstance(null);
    }

    private Auction auction(Map<String, Object> e) {
        String name = e.get("seller-name") == null ? null : String.valueOf(e.get("seller-name"));
        APlayer seller = e.get("seller") == null ? null : new APlayer(UUID.fromString(String.valueOf(e.get("seller"))), name);
        return new Auction(((Number) e.get("id")).longValue(), DataFile.item(e.get("item")), seller,
                currencies.get(String.valueOf(e.get("currency"))),
                e.get("internal-currency") == null ? null : String.valueOf(e.get("internal-currency")),
                ((Number) e.get("price")).doubleValue(), number(e.get("listed")), number(e.get("expires")),
                Boolean.TRUE.equals(e.get("bid")));
    }

    private static long number(Object o) {
        return o instanceof Number n ? n.longValue() : 0L;
    }

    /** pa sell &lt;seller&gt; &lt;price&gt; &lt;item&gt; [amount] [bid] | buy &lt;buyer&gt; &lt;id&gt; | remove &lt;id&gt; | bid &lt;bidder&gt; &lt;id&gt; &lt;price&gt; | win &lt;id&gt; */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String verb = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        try {
            synchronized (auctions) {
                switch (verb) {
                    case "sell" -> { return args.length >= 4 && sell(sender, args); }
                    // A buy here only fires the event with the auction and drops the entry; no
                    // money is taken from the buyer and no item is handed over, as the plug-in
                    // itself does on a purchase.
                    case "buy" -> { return args.length == 3 && end(sender, find(args[2]), PlayerAuctionBuyEvent::new, args[1] + " bought"); }
                    case "remove" -> { return args.length == 2 && end(sender, find(args[1]), PlayerAuctionRemoveEvent::new, "Removed"); }
                    case "win" -> { return args.length == 2 && end(sender, bidding(find(args[1])), PlayerAuctionBidWonEvent::new, "Bid won on"); }
                    case "bid" -> { return args.length == 4 && bid(sender, bidding(find(args[2])), args[1], Double.parseDouble(args[3])); }
                    default -> { return false; }
                }
            }
        } catch (RuntimeException e) {
            sender.sendMessage("Couldn't do that: " + e.getMessage());
            return true;
        }
    }

    private boolean sell(CommandSender sender, String[] args) {
        OfflinePlayer seller = Bukkit.getOfflinePlayer(args[1]);
        Map<String, Object> entry = new LinkedHashMap<>();
        long id = 1;
        for (Auction a : auctions.keySet()) id = Math.max(id, a.getID() + 1);
        long now = System.currentTimeMillis();
        entry.put("id", id);
        entry.put("seller", seller.getUniqueId().toString());
        entry.put("seller-name", seller.getName() != null ? seller.getName() : args[1]);
        entry.put("item", Map.of("type", args[3], "amount", args.length > 4 ? Integer.parseInt(args[4]) : 1));
        entry.put("price", Double.parseDouble(args[2]));
        entry.put("currency", currencies.isEmpty() ? null : currencies.keySet().iterator().next());
        entry.put("listed", now);
        long hours = number(data.get("duration-hours"));
        // Nothing here ends an auction once expires has passed; it stays listed until a command
        // takes it down, whereas the plug-in itself expires auctions when their time runs out.
        entry.put("expires", hours > 0 ? now + TimeUnit.HOURS.toMillis(hours) : 0L);
        entry.put("bid", args.length > 5 && args[5].equalsIgnoreCase("bid"));
        Auction a = auction(entry);
        if (!fire(new PlayerAuctionSellEvent(a))) return true;
        auctions.put(a, entry);
        save();
        sender.sendMessage("Auction #" + id + " is up");
        return true;
    }

    /** Takes an auction down once its event went through. */
    private boolean end(CommandSender sender, Auction a, Function<Auction, PlayerAuctionEvent> event, String done) {
        if (fire(event.apply(a))) {
            auctions.remove(a);
            save();
            sender.sendMessage(done + " #" + a.getID());
        }
        return true;
    }

    private boolean bid(CommandSender sender, Auction a, String bidder, double price) {
        if (price <= a.getPrice()) {
            sender.sendMessage("A bid must be above " + a.getPrice());
        } else if (fire(new PlayerAuctionBidEvent(a))) {
            a.setPrice(price);
            auctions.get(a).put("price", price);
            save();
            sender.sendMessage(bidder + " bids " + price + " on #" + a.getID());
        }
        return true;
    }

    /** The auction of this id; IllegalArgumentException when there is none. */
    private Auction find(String id) {
        for (Auction a : auctions.keySet()) if (String.valueOf(a.getID()).equals(id)) return a;
        throw new IllegalArgumentException("no auction #" + id);
    }

    private static Auction bidding(Auction a) {
        if (!a.isBidding()) throw new IllegalArgumentException("#" + a.getID() + " takes no bids");
        return a;
    }

    /** Fires the event; whether it went through. */
    private boolean fire(PlayerAuctionEvent event) {
        getServer().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private void save() {
        data.put("auctions", new ArrayList<>(auctions.values()));
        DataFile.save(this, FILE, data);
    }
}
