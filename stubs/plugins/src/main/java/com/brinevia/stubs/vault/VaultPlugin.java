// Stand-in for the Vault plug-in: registers an Economy, a Permission and a Chat service read from plugins/Vault/vault.yml.
package com.brinevia.stubs.vault;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Vault with its three services backed by one file the operator edits: accounts (by player name,
 * matched by uuid when one is given) with a balance, groups, a prefix and permissions, and groups
 * with their own prefix and permissions. Read once on enable. With LuckPerms installed, players'
 * groups are LuckPerms' (as LuckPerms backs Vault's permissions there).
 */
public final class VaultPlugin extends JavaPlugin {

    private YamlConfiguration data;

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "vault.yml");
        if (!file.exists()) saveResource("vault.yml", false);
        data = YamlConfiguration.loadConfiguration(file);
        Permission permission = new FilePermission();
        Bukkit.getServicesManager().register(Economy.class, new FileEconomy(), this, ServicePriority.Normal);
        Bukkit.getServicesManager().register(Permission.class, permission, this, ServicePriority.Normal);
        Bukkit.getServicesManager().register(Chat.class, new FileChat(permission), this, ServicePriority.Normal);
        getLogger().info("Read " + section("accounts").getKeys(false).size() + " accounts from " + file);
    }

    @Override
    public void onDisable() {
        Bukkit.getServicesManager().unregisterAll(this);
    }

    private ConfigurationSection section(String path) {
        ConfigurationSection found = data.getConfigurationSection(path);
        return found != null ? found : data.createSection(path);
    }

    /** The player's account: the entry whose uuid matches, else the one named like the player. */
    private ConfigurationSection account(OfflinePlayer player) {
        if (player == null) return null;
        ConfigurationSection accounts = section("accounts");
        for (String name : accounts.getKeys(false)) {
            ConfigurationSection entry = accounts.getConfigurationSection(name);
            if (entry == null) continue;
            String uuid = entry.getString("uuid");
            if (uuid != null ? uuid.equalsIgnoreCase(String.valueOf(player.getUniqueId()))
                    : name.equalsIgnoreCase(player.getName())) return entry;
        }
        return null;
    }

    /** The player's groups: with LuckPerms installed, its users.yml's (its default group when none), else this file's. */
    private List<String> groups(OfflinePlayer player) {
        if (player != null && Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            ConfigurationSection user = YamlConfiguration.loadConfiguration(new File(getDataFolder().getParentFile(),
                    "LuckPerms/users.yml")).getConfigurationSection("users." + player.getUniqueId());
            if (user == null) return new ArrayList<>(List.of("default"));
            List<String> groups = new ArrayList<>(user.getStringList("groups"));
            String primary = user.getString("primary", "default");
            groups.remove(primary);
            groups.addFirst(primary);
            return groups;
        }
        ConfigurationSection account = account(player);
        return account == null ? new ArrayList<>() : account.getStringList("groups");
    }

    private final class FileEconomy implements Economy {
        @Override public String currencyNamePlural() {
            return data.getString("currency.plural");
        }

        @Override public String format(double amount) {
            String name = amount == 1 ? data.getString("currency.singular") : currencyNamePlural();
            String text = String.format(Locale.ROOT, "%,.2f", amount);
            return name == null ? text : text + " " + name;
        }

        @Override public boolean hasAccount(OfflinePlayer player) {
            return account(player) != null;
        }

        @Override public double getBalance(OfflinePlayer player) {
            ConfigurationSection account = account(player);
            return account == null ? 0 : account.getDouble("balance");
        }
    }

    /** Groups are the same in every world; the first is the primary one. */
    private final class FilePermission extends Permission {
        @Override public boolean playerHas(String world, OfflinePlayer player, String node) {
            ConfigurationSection account = account(player);
            if (account == null) return false;
            if (account.getStringList("permissions").contains(node)) return true;
            for (String group : groups(player)) {
                if (section("groups").getStringList(group + ".permissions").contains(node)) return true;
            }
            return false;
        }

        @Override public String getPrimaryGroup(String world, OfflinePlayer player) {
            List<String> groups = groups(player);
            return groups.isEmpty() ? null : groups.get(0);
        }

        @Override public String[] getPlayerGroups(String world, OfflinePlayer player) {
            return groups(player).toArray(new String[0]);
        }
    }

    /** The player's own prefix, else the prefix of their primary group. */
    private final class FileChat extends Chat {
        FileChat(Permission perms) {
            super(perms);
        }

        @Override public String getPlayerPrefix(String world, OfflinePlayer player) {
            ConfigurationSection account = account(player);
            if (account != null && account.getString("prefix") != null) return account.getString("prefix");
            String primary = perms.getPrimaryGroup(world, player);
            return primary == null ? null : section("groups").getString(primary + ".prefix");
        }
    }
}
