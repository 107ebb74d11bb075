// Stand-in for the zAuctionHouse plug-in: its economies and listed items from plugins/zAuctionHouse/items.yml; the zah command sells, buys and removes, and items whose time is up expire, each firing its event.
package com.brinevia.stubs.zauctionhouse;

import com.brinevia.stubs.datafile.DataFile;

import fr.maxlego08.zauctionhouse.api.AuctionManager;
import fr.maxlego08.zauctionhouse.api.AuctionPlugin;
import fr.maxlego08.zauctionhouse.api.event.AuctionEvent;
import fr.maxlego08.zauctionhouse.api.event.events.AuctionExpireEvent;
import fr.maxlego08.zauctionhouse.api.event.events.purchase.AuctionPrePurchaseItemEvent;
import fr.maxlego08.zauctionhouse.api.event.events.remove.AuctionRemoveListedItemEvent;
import fr.maxlego08.zauctionhouse.api.event.events.sell.AuctionPreSellEvent;
import fr.maxlego08.zauctionhouse.api.item.Item;
import fr.maxlego08.zauctionhouse.api.item.ItemStatus;
import fr.maxlego08.zauctionhouse.api.item.StorageType;
import fr.maxlego08.zauctionhouse.api.item.items.AuctionItem;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * items.yml: economies (key: name, format with %price%), duration-hours for new items, and items
 * (id, seller uuid, seller-name, items: the stacks, price, economy, status, created and expires
 * in epoch ms, 0 never). Each change is written back.
 */
public final class ZAuctionHousePlugin extends JavaPlugin implements AuctionPlugin, AuctionManager {
    private static final String FILE = "items.yml";

    private Map<String, Object> data = new LinkedHashMap<>();
    /** Each listed item with its entry in the file. */
    private final Map<AuctionItem, Map<String, Object>> listed = new LinkedHashMap<>();

    @Override
    public void onEnable() {
        data = DataFile.load(this, FILE);
        for (Map<String, Object> entry : DataFile.maps(data.get("items"))) {
            try {
                listed.put(item(entry), entry);
            } catch (RuntimeException e) {
                getLogger().warning(FILE + ": left out item " + entry.get("id") + ": " + e.getMessage());
            }
        }
        // Items whose time is up expire, checked each second.
        getServer().getScheduler().runTaskTimer(this, this::expire, 20L, 20L);
        getLogger().info(listed.size() + " listed item(s)");
    }

    @Override public AuctionManager getAuctionManager() { return this; }

    @Override
    public List<Item> getItems(StorageType storage) {
        // The storage type is ignored, so every call gives the listed items; zAuctionHouse answers
        // with the items of the storage asked for, such as expired or bought ones.
        synchronized (listed) { return new ArrayList<>(listed.keySet()); }
    }

    private AuctionItem item(Map<String, Object> e) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Object form : e.get("items") instanceof List<?> l ? l : List.of()) stacks.add(DataFile.item(form));
        if (stacks.isEmpty()) throw new IllegalArgumentException("no items");
        BigDecimal price = new BigDecimal(String.valueOf(e.get("price")));
        Map<?, ?> economy = data.get("economies") instanceof Map<?, ?> all && all.get(e.get("economy")) instanceof Map<?, ?> m
                ? m : Map.of();
        String format = economy.get("format") == null ? "%price%" : String.valueOf(economy.get("format"));
        String number = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(price);
        long expires = e.get("expires") instanceof Number n ? n.longValue() : 0L;
        return new AuctionItem(((Number) e.get("id")).intValue(),
                ItemStatus.valueOf(String.valueOf(e.getOrDefault("status", "AVAILABLE"))),
                UUID.fromString(String.valueOf(e.get("seller"))), String.valueOf(e.get("seller-name")), stacks,
                DataFile.displayName(stacks.get(0), true), price, format.replace("%price%", number),
                economy.get("name") == null ? null : String.valueOf(economy.get("name")),
                new Date(e.get("created") instanceof Number n ? n.longValue() : 0L), expires > 0 ? new Date(expires) : null);
    }

    /** zah sell &lt;seller&gt; &lt;price&gt; &lt;item&gt; [amount] | buy &lt;buyer&gt; &lt;id&gt; | remove &lt;id&gt; */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String verb = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        try {
            synchronized (listed) {
                switch (verb) {
                    case "sell" -> { return args.length >= 4 && sell(sender, args); }
                    case "buy" -> {
                        if (args.length != 3) return false;
                        AuctionItem item = find(args[2]);
                        // No money moves and no item is handed over here; zAuctionHouse charges
                        // the buyer, pays the seller and gives the item once the purchase goes
                        // through.
                        if (take(new AuctionPrePurchaseItemEvent(item), item)) sender.sendMessage(args[1] + " bought #" + args[2]);
                    }
                    case "remove" -> {
                        if (args.length != 2) return false;
                        AuctionItem item = find(args[1]);
                        if (take(new AuctionRemoveListedItemEvent(item), item)) sender.sendMessage("Removed #" + args[1]);
                    }
                    default -> { return false; }
                }
                return true;
            }
        } catch (RuntimeException e) {
            sender.sendMessage("Couldn't do that: " + e.getMessage());
            return true;
        }
    }

    private boolean sell(CommandSender sender, String[] args) {
        OfflinePlayer seller = Bukkit.getOfflinePlayer(args[1]);
        int id = 1;
        for (AuctionItem i : listed.keySet()) id = Math.max(id, i.getId() + 1);
        long now = System.currentTimeMillis();
        long hours = data.get("duration-hours") instanceof Number n ? n.longValue() : 0L;
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", id);
        entry.put("seller", seller.getUniqueId().toString());
        entry.put("seller-name", seller.getName() != null ? seller.getName() : args[1]);
        // The item comes from the command line rather than the seller's hand, and nothing is taken
        // from any inventory, as zAuctionHouse does when it lists an item.
        entry.put("items", List.of(Map.of("type", args[3], "amount", args.length > 4 ? Integer.parseInt(args[4]) : 1)));
        entry.put("price", Double.parseDouble(args[2]));
        entry.put("economy", data.get("economies") instanceof Map<?, ?> all && !all.isEmpty()
                ? String.valueOf(all.keySet().iterator().next()) : null);
        entry.put("created", now);
        entry.put("expires", hours > 0 ? now + TimeUnit.HOURS.toMillis(hours) : 0L);
        AuctionItem item = item(entry);
        if (!fire(new AuctionPreSellEvent(item))) return true;
        listed.put(item, entry);
        save();
        sender.sendMessage("Item #" + id + " is listed");
        return true;
    }

    /** Items whose time is up leave the listing once their expiry event went through. */
    private void expire() {
        synchronized (listed) {
            for (AuctionItem item : new ArrayList<>(listed.keySet())) {
                // An expired item leaves the data file entirely here, whereas zAuctionHouse moves
                // it to the seller's expired items for them to claim back.
                if (item.isExpired()) take(new AuctionExpireEvent(item), item);
            }
        }
    }

    /** Takes an item off the listing once its event went through; whether it did. */
    private boolean take(AuctionEvent event, AuctionItem item) {
        if (!fire(event)) return false;
        listed.remove(item);
        save();
        return true;
    }

    /** The listed item of this id; IllegalArgumentException when there is none. */
    private AuctionItem find(String id) {
        for (AuctionItem i : listed.keySet()) if (String.valueOf(i.getId()).equals(id)) return i;
        throw new IllegalArgumentException("no listed item #" + id);
    }

    private boolean fire(AuctionEvent event) {
        getServer().getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private void save() {
        data.put("items", new ArrayList<>(listed.values()));
        DataFile.save(this, FILE, data);
    }
}
