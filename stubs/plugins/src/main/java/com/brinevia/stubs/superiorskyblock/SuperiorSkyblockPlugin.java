// Stand-in for the SuperiorSkyblock2 plug-in: islands read from plugins/SuperiorSkyblock2/islands.yml.
package com.brinevia.stubs.superiorskyblock;

import com.bgsoftware.superiorskyblock.api.island.Island;
import com.bgsoftware.superiorskyblock.api.wrappers.SuperiorPlayer;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * SuperiorSkyblock2 over one file the operator edits: islands by owner name. Players are named;
 * players.&lt;name&gt; gives a uuid, and a name not listed there gets the offline-mode uuid. Read
 * once on enable.
 */
public final class SuperiorSkyblockPlugin extends JavaPlugin {

    private static volatile List<Island> islands = List.of();

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "islands.yml");
        if (!file.exists()) saveResource("islands.yml", false);
        islands = load(YamlConfiguration.loadConfiguration(file));
        getLogger().info("Read " + islands.size() + " islands from " + file);
    }

    @Override
    public void onDisable() {
        islands = List.of();
    }

    /** The islands of the enabled stand-in; none while it isn't enabled. */
    public static List<Island> islands() {
        return islands;
    }

    private static List<Island> load(YamlConfiguration yml) {
        ConfigurationSection names = yml.getConfigurationSection("players");
        Map<String, SuperiorPlayer> players = new HashMap<>();
        List<Island> out = new ArrayList<>();
        ConfigurationSection in = yml.getConfigurationSection("islands");
        for (String owner : in == null ? List.<String>of() : in.getKeys(false)) {
            ConfigurationSection i = in.getConfigurationSection(owner);
            if (i == null) continue;
            List<SuperiorPlayer> members = new ArrayList<>();
            for (String name : i.getStringList("members")) members.add(player(players, names, name));
            out.add(new Island(i.getString("name", ""), player(players, names, owner), members,
                    new BigDecimal(i.getString("level", "0")), i.getLong("created"),
                    i.getString("description", ""), i.getBoolean("locked")));
        }
        return out;
    }

    /** The one player of this name, made on first mention with the uuid players.&lt;name&gt; gives, else the offline-mode one. */
    private static SuperiorPlayer player(Map<String, SuperiorPlayer> players, ConfigurationSection names, String name) {
        return players.computeIfAbsent(name, n -> {
            String given = names == null ? null : names.getString(n);
            return new SuperiorPlayer(given != null ? UUID.fromString(given)
                    : UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8)), n);
        });
    }
}
