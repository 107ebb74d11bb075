// Stand-in for the Lands plug-in: lands read from plugins/Lands/lands.yml.
package com.brinevia.stubs.lands;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.angeschossen.lands.api.LandsIntegration;
import me.angeschossen.lands.api.land.Land;
import me.angeschossen.lands.api.nation.Nation;
import me.angeschossen.lands.api.player.LandPlayer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lands over one file the operator edits. Players are named; players.&lt;name&gt; gives a uuid, and
 * a name not listed there gets the offline-mode uuid. Read once on enable.
 */
public final class LandsPlugin extends JavaPlugin {

    private static volatile List<Land> lands = List.of();

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "lands.yml");
        if (!file.exists()) saveResource("lands.yml", false);
        lands = load(YamlConfiguration.loadConfiguration(file));
        getLogger().info("Read " + lands.size() + " lands from " + file);
    }

    @Override
    public void onDisable() {
        lands = List.of();
    }

    /** The handle LandsIntegration.of gives out; it reads the lands of the enabled stand-in. */
    public static LandsIntegration integration(Plugin plugin) {
        return new LandsIntegration() {
            @Override public List<Land> getLands() {
                return lands;
            }

            // This stub decides only from the lands in lands.yml, whether or not the player is
            // online, and gives null to anyone who neither owns nor is trusted on a land; the real
            // Lands gives a LandPlayer only for online players.
            @Override public LandPlayer getLandPlayer(UUID uuid) {
                LandPlayer found = null;
                for (Land land : lands) {
                    if (uuid.equals(land.getOwnerUID())) return new LandPlayer(land);
                    if (land.getTrustedPlayers().contains(uuid)) found = new LandPlayer(null);
                }
                return found;
            }
        };
    }

    private static List<Land> load(YamlConfiguration yml) {
        List<Land> out = new ArrayList<>();
        Map<String, Nation> nations = new HashMap<>();
        ConfigurationSection names = yml.getConfigurationSection("players");
        ConfigurationSection in = yml.getConfigurationSection("lands");
        for (String name : in == null ? List.<String>of() : in.getKeys(false)) {
            ConfigurationSection l = in.getConfigurationSection(name);
            if (l == null) continue;
            String owner = l.getString("owner");
            Set<UUID> trusted = new LinkedHashSet<>();
            if (owner != null) trusted.add(uuid(names, owner));
            for (String who : l.getStringList("trusted")) trusted.add(uuid(names, who));
            String nation = l.getString("nation");
            out.add(new Land(name, owner == null ? null : uuid(names, owner), trusted,
                    nation == null ? null : nations.computeIfAbsent(nation, Nation::new),
                    l.getLong("created"), l.getInt("chunks")));
        }
        return out;
    }

    /** The uuid players.&lt;name&gt; gives, else the offline-mode one. */
    private static UUID uuid(ConfigurationSection names, String name) {
        String given = names == null ? null : names.getString(name);
        return given != null ? UUID.fromString(given)
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
