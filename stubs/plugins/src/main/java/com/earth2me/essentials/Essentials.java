// Stand-in for EssentialsX's main class com.earth2me.essentials.Essentials: users from plugins/Essentials/data.yml.
package com.earth2me.essentials;

import com.brinevia.stubs.standin.YamlData;

import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in "Essentials". */
public final class Essentials extends JavaPlugin implements IEssentials {
    static final String HEADER = String.join("\n",
            "# Stand-in EssentialsX data, read again whenever this file changes (times in epoch millis).",
            "# players:",
            "#   <uuid>: {login: 1700000000000, logout: 1700003600000, afk: false, muted: false, vanished: false}",
            "players: {}",
            "");

    private YamlData data;

    @Override
    public void onEnable() {
        data = new YamlData(getDataFolder(), "data.yml", HEADER);
    }

    @Override
    public User getUser(UUID uuid) {
        // Users come from one data.yml's players section; EssentialsX keeps a file per user in its
        // userdata folder.
        ConfigurationSection user = data.section("players").getConfigurationSection(uuid.toString());
        return user == null ? null : new User(user);
    }

    @Override
    public User getUser(Player player) {
        return getUser(player.getUniqueId());
    }
}
