// Stand-in for the PlaceholderAPI plug-in: placeholder values read from plugins/PlaceholderAPI/placeholders.yml.
package com.brinevia.stubs.placeholderapi;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Values by identifier (the text between the % signs): a player's own under players.&lt;uuid&gt;,
 * else the shared ones under values; player_name and server_online are read from the server.
 */
public final class PlaceholderPlugin extends JavaPlugin {

    private static volatile YamlConfiguration data;

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "placeholders.yml");
        if (!file.exists()) saveResource("placeholders.yml", false);
        data = YamlConfiguration.loadConfiguration(file);
    }

    @Override
    public void onDisable() {
        data = null;
    }

    /** The value of one placeholder, or null when it isn't known (or the plug-in isn't enabled). */
    public static String value(OfflinePlayer player, String identifier) {
        YamlConfiguration values = data;
        if (values == null) return null;
        if (identifier.equals("server_online")) return String.valueOf(Bukkit.getOnlinePlayers().size());
        if (player != null) {
            if (identifier.equals("player_name")) return player.getName();
            ConfigurationSection own = values.getConfigurationSection("players." + player.getUniqueId());
            if (own != null && own.getKeys(false).contains(identifier)) return own.getString(identifier);
        }
        ConfigurationSection shared = values.getConfigurationSection("values");
        return shared != null && shared.getKeys(false).contains(identifier) ? shared.getString(identifier) : null;
    }
}
