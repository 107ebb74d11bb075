// Part of the host stand-in (a Paper server): an online player, made by the console's join verb.
package com.brinevia.stubs.host;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.Permission;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * An online player. What it is told is printed as "[Name] <- message". Its permissions: what
 * the console's perm verb set, else the permission's default from plugin.yml, else op.
 * Health, skin, hand and worn items come from playerdata/&lt;uuid&gt;.json:
 * {"health":18.5,"skin":"http://textures.minecraft.net/texture/...","slim":true,"leftHanded":false,"items":{"helmet":{"type":"diamond_helmet","name":"Lucky hat","lore":["..."],"model":3},"mainHand":"diamond_sword"}}.
 */
final class HostPlayer extends HostOfflinePlayer implements Player {
    private final String name;
    private final long joinedAt = System.currentTimeMillis();
    private final boolean playedBefore;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final JsonObject extras;
    private final Inventory inventory;
    private final String displayName;

    HostPlayer(HostServer server, java.util.UUID id, String name) {
        super(server, id, name);
        this.name = name;
        this.displayName = name;
        this.playedBefore = server.world().hasPlayed(id);
        this.extras = server.world().extras(id);
        this.inventory = new Inventory(extras.get("items") instanceof JsonObject o ? o : new JsonObject());
    }

    /** When the player joined, for the play_time statistic. */
    long joinedAt() { return joinedAt; }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.getPlayer(id) == this; }
    @Override public Player getPlayer() { return this; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public long getFirstPlayed() { return playedBefore ? super.getFirstPlayed() : joinedAt; }
    @Override public World getWorld() { return server.world(); }
    @Override public Component displayName() { return Component.text(displayName); }
    @Override public double getHealth() { return extras.has("health") ? extras.get("health").getAsDouble() : 20.0; }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public MainHand getMainHand() { return flag("leftHanded") ? MainHand.LEFT : MainHand.RIGHT; }

    private boolean flag(String key) {
        return extras.has(key) && extras.get(key).getAsBoolean();
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        URL skin;
        try {
            skin = extras.has("skin") ? URI.create(extras.get("skin").getAsString()).toURL() : null;
        } catch (MalformedURLException | IllegalArgumentException e) {
            skin = null;
        }
        final URL url = skin;
        PlayerTextures textures = new PlayerTextures() {
            @Override public URL getSkin() { return url; }
            @Override public SkinModel getSkinModel() { return flag("slim") ? SkinModel.SLIM : SkinModel.CLASSIC; }
        };
        return new PlayerProfile() {
            @Override public PlayerTextures getTextures() { return textures; }
        };
    }

    /** Play time counts the time online since joining too. */
    @Override
    public int getStatistic(Statistic statistic) {
        int stored = super.getStatistic(statistic);
        if (statistic != Statistic.PLAY_ONE_MINUTE) return stored;
        // The result is the stored ticks plus the wall time since joining at 50 ms a tick, so 3 s
        // online adds 60; the game instead counts this statistic tick by tick, so there it falls
        // behind when the server lags.
        return (int) Math.min(Integer.MAX_VALUE, stored + (System.currentTimeMillis() - joinedAt) / 50);
    }

    @Override public void sendMessage(String message) { server.log().info("[" + name + "] <- " + message); }
    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }

    @Override
    public boolean hasPermission(String node) {
        // Nodes are looked up as given, case and all, whereas Bukkit's PermissibleBase lowercases
        // the node first; an undeclared node falls back to op, as it does there.
        Boolean set = permissions.get(node);
        if (set != null) return set;
        Permission declared = server.getPluginManager().getPermission(node);
        return declared != null ? declared.getDefault().getValue(isOp()) : isOp();
    }

    /** Sets (true/false) or clears (null) one permission. */
    void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node);
        else permissions.put(node, value);
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }

    /** Worn and held items from the player's file. */
    private static final class Inventory implements PlayerInventory {
        private final JsonObject items;

        Inventory(JsonObject items) {
            this.items = items;
        }

        private ItemStack item(String slot) {
            JsonElement e = items.get(slot);
            if (e == null || e.isJsonNull()) return null;
            JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String type = e.isJsonPrimitive() ? e.getAsString() : o.has("type") ? o.get("type").getAsString() : null;
            Material m = Material.matchMaterial(type);
            if (m == null) return null;
            ItemStack stack = new ItemStack(m, o.has("amount") ? o.get("amount").getAsInt() : 1);
            ItemMeta meta = stack.getItemMeta();
            if (meta != null && o.size() > 0) {
                if (o.has("name")) meta.setDisplayName(o.get("name").getAsString());
                if (o.get("lore") instanceof com.google.gson.JsonArray lore) {
                    List<String> lines = new ArrayList<>();
                    for (JsonElement l : lore) lines.add(l.getAsString());
                    meta.setLore(lines);
                }
                if (o.has("model")) meta.setCustomModelData(o.get("model").getAsInt());
                stack.setItemMeta(meta);
            }
            return stack;
        }

        @Override public ItemStack getHelmet() { return item("helmet"); }
        @Override public ItemStack getChestplate() { return item("chestplate"); }
        @Override public ItemStack getLeggings() { return item("leggings"); }
        @Override public ItemStack getBoots() { return item("boots"); }
        @Override public ItemStack getItemInMainHand() { ItemStack s = item("mainHand"); return s != null ? s : new ItemStack(Material.AIR, 0); }
        @Override public ItemStack[] getArmorContents() { return new ItemStack[] { getBoots(), getLeggings(), getChestplate(), getHelmet() }; }
    }
}
