// Stand-in for the HMCCosmetics plug-in: the catalog and the users from plugins/HMCCosmetics/cosmetics.yml.
package com.brinevia.stubs.hmccosmetics;

import com.hibiscusmc.hmccosmetics.api.events.HMCCosmeticSetupEvent;
import com.hibiscusmc.hmccosmetics.api.events.PlayerCosmeticPostEquipEvent;
import com.hibiscusmc.hmccosmetics.api.events.PlayerCosmeticRemoveEvent;
import com.hibiscusmc.hmccosmetics.api.events.PlayerLoadEvent;
import com.hibiscusmc.hmccosmetics.cosmetic.Cosmetic;
import com.hibiscusmc.hmccosmetics.cosmetic.CosmeticSlot;
import com.hibiscusmc.hmccosmetics.user.CosmeticUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads cosmetics.yml at start and on {@code cosmetics reload}; {@code cosmetics wear} and
 * {@code cosmetics remove} change what a player wears, fire the events HMCCosmetics fires and
 * write the file back.
 */
public final class HmcCosmeticsPlugin extends JavaPlugin implements Listener {
    private static volatile HmcCosmeticsPlugin running;

    private volatile List<Cosmetic> cosmetics = List.of();
    private final Map<UUID, CosmeticUser> users = new ConcurrentHashMap<>();

    /** The enabled plug-in; IllegalStateException when HMCCosmetics isn't running. */
    public static HmcCosmeticsPlugin running() {
        HmcCosmeticsPlugin p = running;
        if (p == null) throw new IllegalStateException("HMCCosmetics isn't enabled");
        return p;
    }

    @Override
    public void onEnable() {
        if (!new File(getDataFolder(), "cosmetics.yml").exists()) saveResource("cosmetics.yml", false);
        load();
        running = this;
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().callEvent(new HMCCosmeticSetupEvent());
    }

    @Override
    public void onDisable() {
        running = null;
    }

    public List<Cosmetic> cosmetics() {
        return cosmetics;
    }

    /** The user kept for this player; a new, empty one for an online player with none. */
    public CosmeticUser user(UUID id) {
        CosmeticUser u = users.get(id);
        if (u == null && Bukkit.getPlayer(id) != null) u = users.computeIfAbsent(id, CosmeticUser::new);
        return u;
    }

    private Cosmetic cosmetic(String id) {
        for (Cosmetic c : cosmetics) if (c.getId().equals(id)) return c;
        return null;
    }

    /** Reads the catalog and the users from cosmetics.yml. */
    private void load() {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "cosmetics.yml"));
        List<Cosmetic> read = new ArrayList<>();
        ConfigurationSection all = yml.getConfigurationSection("cosmetics");
        if (all != null) for (String id : all.getKeys(false)) {
            ConfigurationSection c = all.getConfigurationSection(id);
            CosmeticSlot slot = c == null ? null : CosmeticSlot.valueOf(c.getString("slot"));
            if (slot == null) {
                getLogger().warning("cosmetics." + id + " has no known slot; left out");
                continue;
            }
            read.add(new Cosmetic(id, slot, c.getBoolean("dyeable", false), item(c.getConfigurationSection("item"))));
        }
        cosmetics = List.copyOf(read);
        users.clear();
        ConfigurationSection people = yml.getConfigurationSection("users");
        if (people != null) for (String key : people.getKeys(false)) {
            ConfigurationSection p = people.getConfigurationSection(key);
            CosmeticUser u = new CosmeticUser(UUID.fromString(key));
            u.setHidden(p.getBoolean("hidden", false));
            u.owned().addAll(p.getStringList("owned"));
            ConfigurationSection wearing = p.getConfigurationSection("wearing");
            if (wearing != null) for (String slot : wearing.getKeys(false)) {
                Cosmetic c = cosmetic(wearing.getString(slot));
                if (c == null) continue;
                String dye = p.getString("dyes." + slot);
                u.addPlayerCosmetic(c, dye == null ? null : Color.fromRGB(Integer.decode(dye)));
            }
            users.put(u.getUniqueId(), u);
        }
        getLogger().info("Read " + cosmetics.size() + " cosmetic(s) and " + users.size() + " user(s)");
    }

    /** An item from its material, and optionally its name and custom model data. */
    private static ItemStack item(ConfigurationSection s) {
        Material type = s == null ? null : Material.matchMaterial(s.getString("material", ""));
        if (type == null) return null;
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (s.contains("name")) meta.setDisplayName(s.getString("name"));
            if (s.contains("model-data")) meta.setCustomModelData(s.getInt("model-data"));
            item.setItemMeta(meta);
        }
        return item;
    }

    /** Writes the users back into cosmetics.yml, leaving the catalog as it is. */
    private void save() {
        File file = new File(getDataFolder(), "cosmetics.yml");
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        yml.set("users", null);
        for (CosmeticUser u : users.values()) {
            String at = "users." + u.getUniqueId();
            yml.set(at + ".hidden", u.isHidden());
            yml.set(at + ".owned", new ArrayList<>(u.owned()));
            for (Map.Entry<CosmeticSlot, Cosmetic> e : u.getCosmetics().entrySet()) {
                yml.set(at + ".wearing." + e.getKey(), e.getValue().getId());
                Color dye = u.getCosmeticColor(e.getKey());
                if (dye != null) yml.set(at + ".dyes." + e.getKey(), String.format("0x%06X", dye.asRGB()));
            }
        }
        try {
            yml.save(file);
        } catch (IOException e) {
            getLogger().warning("Couldn't write cosmetics.yml: " + e.getMessage());
        }
    }

    @EventHandler
    public void join(PlayerJoinEvent e) {
        getServer().getPluginManager().callEvent(new PlayerLoadEvent(user(e.getPlayer().getUniqueId())));
    }

    /** cosmetics wear &lt;player&gt; &lt;id&gt; [0xRRGGBB] | remove &lt;player&gt; &lt;slot&gt; | reload */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // HMCCosmetics itself takes these through its cosmetic command, with apply and unapply
        // subcommands; here they are wear, remove and reload under cosmetics, with the player
        // second.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            load();
            getServer().getPluginManager().callEvent(new HMCCosmeticSetupEvent());
            sender.sendMessage("HMCCosmetics reloaded");
            return true;
        }
        if (args.length < 3) return false;
        Player player = player(args[1]);
        if (player == null) {
            sender.sendMessage("No player online called " + args[1]);
            return true;
        }
        CosmeticUser user = user(player.getUniqueId());
        if (args[0].equalsIgnoreCase("wear")) {
            Cosmetic c = cosmetic(args[2]);
            if (c == null) {
                sender.sendMessage("No cosmetic " + args[2]);
                return true;
            }
            user.addPlayerCosmetic(c, args.length > 3 ? Color.fromRGB(Integer.decode(args[3])) : null);
            save();
            getServer().getPluginManager().callEvent(new PlayerCosmeticPostEquipEvent(user));
            sender.sendMessage(player.getName() + " wears " + c.getId());
            return true;
        }
        if (args[0].equalsIgnoreCase("remove")) {
            CosmeticSlot slot = CosmeticSlot.valueOf(args[2]);
            if (slot == null || user.getCosmetic(slot) == null) {
                sender.sendMessage(player.getName() + " wears nothing in " + args[2]);
                return true;
            }
            PlayerCosmeticRemoveEvent event = new PlayerCosmeticRemoveEvent(user);
            getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) return true;
            user.removeCosmeticSlot(slot);
            save();
            sender.sendMessage(player.getName() + " took off " + slot);
            return true;
        }
        return false;
    }

    /** An online player by name or uuid. */
    private static Player player(String nameOrId) {
        try {
            return Bukkit.getPlayer(UUID.fromString(nameOrId));
        } catch (IllegalArgumentException e) {
            return Bukkit.getPlayerExact(nameOrId);
        }
    }
}
