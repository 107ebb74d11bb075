/*
 * Reads a player's equipped and equippable cosmetics, and the whole catalog, from HMCCosmetics,
 * and returns them as hand-built JSON strings. It also subscribes callbacks to HMCCosmetics'
 * player and setup events. Every entry point first checks ready, which combines the config flag
 * with Bukkit reporting the plugin enabled. An incompatible API shows up only as a
 * RuntimeException or LinkageError while a method runs; that error is caught, reported through
 * warn, and turned into null. warnedOnce is shared by all methods but cleared only by a successful
 * wearing.
 */
package com.brinevia.plugin;

import com.brinevia.core.Feeds;
import com.hibiscusmc.hmccosmetics.api.HMCCosmeticsAPI;
import com.hibiscusmc.hmccosmetics.api.events.HMCCosmeticSetupEvent;
import com.hibiscusmc.hmccosmetics.api.events.PlayerCosmeticPostEquipEvent;
import com.hibiscusmc.hmccosmetics.api.events.PlayerCosmeticRemoveEvent;
import com.hibiscusmc.hmccosmetics.api.events.PlayerLoadEvent;
import com.hibiscusmc.hmccosmetics.cosmetic.Cosmetic;
import com.hibiscusmc.hmccosmetics.cosmetic.CosmeticSlot;
import com.hibiscusmc.hmccosmetics.user.CosmeticUser;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * HMCCosmetics bridge — equipped, dyed, and hidden cosmetics, read through
 * {@code HMCCosmeticsAPI}. Optional at runtime like every other dependency.
 */
final class HmcCosmeticsBridge {
    private final Logger log;
    private final boolean allowed;
    // Whether the current run of failures has already been logged.
    private boolean warnedOnce = false;

    HmcCosmeticsBridge(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /** Opted in by config AND HMCCosmetics is enabled. */
    boolean ready() {
        // Re-evaluated on every call, so disabling HMCCosmetics at runtime makes later calls
        // return null without touching its API.
        return allowed && isAvailable();
    }

    /**
     * A JSON object of the player's equipped cosmetics keyed by slot, or null when the
     * player's state can't be read (not ready, no user, or the API threw).
     * <p>
     * A hidden user returns {@code {}}.
     */
    String wearing(Player p) {
        if (!ready()) return null;
        try {
            CosmeticUser user = HMCCosmeticsAPI.getUser(p.getUniqueId());
            // A missing user means the state is unknown, so the result is null rather than an
            // empty object.
            if (user == null) return null;
            // Returning the empty object keeps a hidden player, who shows nothing worn, distinct
            // from null, which means unreadable.
            if (user.isHidden()) return "{}";

            StringBuilder b = new StringBuilder("{");
            // The map's slot names, lowercased, become the JSON keys. One worn item in a slot
            // named HELMET with id crown yields {"helmet":{"id":"crown","item":...}}.
            for (java.util.Map.Entry<String, CosmeticSlot> e : CosmeticSlot.values().entrySet()) {
                Cosmetic c = user.getCosmetic(e.getValue());
                if (c == null) continue;
                ItemStack item = user.getUserCosmeticItem(c);
                String json = ItemJson.of(item, false);
                // ItemJson.of returns the text null when there is nothing to render, and such a
                // slot is left out entirely.
                if (json.equals("null")) continue; // no renderable item
                Color dye = user.getCosmeticColor(e.getValue());
                b.append('"').append(Feeds.escape(e.getKey().toLowerCase(Locale.ROOT))).append("\":{")
                    .append("\"id\":\"").append(Feeds.escape(c.getId())).append("\",")
                    .append("\"item\":").append(json);
                // The dye key appears only when the user has a colour for the slot, written as the
                // colour's packed RGB integer.
                if (dye != null) b.append(",\"dye\":").append(dye.asRGB());
                b.append("},");
            }
            // The comma is trimmed only when a slot was written. With none, b is just the opening
            // brace, and the result is {}.
            if (b.length() > 1) b.setLength(b.length() - 1); // trailing comma
            b.append('}');
            warnedOnce = false; // a later failure is news again
            return b.toString();
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return null;
        }
    }

    /**
     * A JSON array of the ids of cosmetics the player can equip, or null on the same
     * failures as {@link #wearing}.
     */
    String owned(Player p) {
        if (!ready()) return null;
        try {
            CosmeticUser user = HMCCosmeticsAPI.getUser(p.getUniqueId());
            if (user == null) return null;

            StringBuilder b = new StringBuilder("[");
            for (Cosmetic c : HMCCosmeticsAPI.getAllCosmetics()) {
                // Ids follow getAllCosmetics order, and only cosmetics canEquipCosmetic accepts
                // for this user are included.
                if (user.canEquipCosmetic(c, true)) {
                    b.append('"').append(Feeds.escape(c.getId())).append("\",");
                }
            }
            // With nothing equippable, the result is [].
            if (b.length() > 1) b.setLength(b.length() - 1);
            return b.append(']').toString();
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return null;
        }
    }

    /**
     * The whole catalog as JSON, skipping cosmetics without an id or slot. Null when not
     * ready or when the API fails.
     */
    String catalog() {
        if (!ready()) return null;
        try {
            List<Cosmetic> all = HMCCosmeticsAPI.getAllCosmetics();
            StringBuilder b = new StringBuilder("{\"cosmetics\":[");
            for (Cosmetic c : all) {
                // A cosmetic lacking an id or a slot is dropped rather than emitted, since both
                // are written as JSON strings.
                if (c.getId() == null || c.getSlot() == null) continue;
                b.append("{\"id\":\"").append(Feeds.escape(c.getId())).append("\",")
                 .append("\"slot\":\"").append(Feeds.escape(c.getSlot().toString().toLowerCase(Locale.ROOT))).append("\",")
                 .append("\"dyeable\":").append(c.isDyeable()).append(",")
                 .append("\"item\":").append(ItemJson.of(c.getItem(), true))
                 .append("},");
            }
            // The comma is trimmed only when at least one cosmetic was written. An empty catalog
            // gives {"cosmetics":[]}.
            if (b.charAt(b.length() - 1) == ',') b.setLength(b.length() - 1);
            return b.append("]}").toString();
        } catch (RuntimeException | LinkageError e) {
            warn(e);
            return null;
        }
    }

    /** Logs a failure once, until {@link #wearing} succeeds again. */
    private void warn(Throwable e) {
        // owned, catalog and listen never clear warnedOnce. After one failure, further failures
        // stay silent until wearing succeeds.
        if (!warnedOnce) {
            log.warning("HMCCosmetics is installed but its API didn't behave as BrineVia expects"
                    + " (likely a version mismatch): " + e);
            warnedOnce = true;
        }
    }

    /**
     * Subscribe {@code changed} to player load, cosmetic equip and cosmetic remove events,
     * and {@code reloaded} to HMCCosmetics' setup event.
     */
    void listen(Plugin plugin, Consumer<Player> changed, Runnable reloaded) {
        if (!ready()) return;
        try {
            Bukkit.getPluginManager().registerEvents(new Listener() {
                // MONITOR priority makes these handlers run after other plugins' handlers, purely
                // observing the outcome.
                @EventHandler(priority = EventPriority.MONITOR)
                public void load(PlayerLoadEvent e) {
                    // The user may have no online player by now; nothing to report then.
                    if (e.getUser().getPlayer() != null) changed.accept(e.getUser().getPlayer());
                }

                @EventHandler(priority = EventPriority.MONITOR)
                public void equip(PlayerCosmeticPostEquipEvent e) {
                    if (e.getUser().getPlayer() != null) changed.accept(e.getUser().getPlayer());
                }

                // ignoreCancelled means a removal that another handler cancelled is not reported
                // as a change.
                @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
                public void remove(PlayerCosmeticRemoveEvent e) {
                    if (e.getUser().getPlayer() != null) changed.accept(e.getUser().getPlayer());
                }

                @EventHandler(priority = EventPriority.MONITOR)
                public void setup(HMCCosmeticSetupEvent e) {
                    // reloaded runs on every setup event and carries no player.
                    reloaded.run();
                }
            }, plugin);
        } catch (RuntimeException | LinkageError e) {
            // If registration fails, for example because the event classes don't link, it is
            // logged once and no handlers are active.
            warn(e);
        }
    }

    /**
     * Does Bukkit report an enabled HMCCosmetics plugin. An incompatible API shows up only
     * when its methods run, and is reported through {@link #warn}.
     */
    private static boolean isAvailable() {
        Plugin p = Bukkit.getPluginManager().getPlugin("HMCCosmetics");
        // A plugin that is installed but disabled counts as unavailable.
        return p != null && p.isEnabled();
    }
}
