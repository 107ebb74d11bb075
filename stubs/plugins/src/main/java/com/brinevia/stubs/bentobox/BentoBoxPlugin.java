// Stand-in for the BentoBox plug-in with its Level addon: islands from plugins/BentoBox/islands.yml, levels from addons/Level/levels.yml.
package com.brinevia.stubs.bentobox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import world.bentobox.bentobox.api.addons.Addon;
import world.bentobox.bentobox.database.objects.Island;
import world.bentobox.level.Level;
import world.bentobox.level.LevelsManager;

/**
 * BentoBox over files the operator edits. Players are named; players.&lt;name&gt; gives a uuid, and
 * a name not listed there gets the offline-mode uuid. The Level addon is there while its file
 * addons/Level/levels.yml is. Read once on enable.
 */
public final class BentoBoxPlugin extends JavaPlugin {

    /** The islands, the names of the players in them, and the addons. */
    public record Loaded(List<Island> islands, Map<UUID, String> names, List<Addon> addons) { }

    private static volatile Loaded loaded = new Loaded(List.of(), Map.of(), List.of());

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "islands.yml");
        if (!file.exists()) {
            saveResource("islands.yml", false);
            saveResource("addons/Level/levels.yml", false);
        }
        File levels = new File(getDataFolder(), "addons/Level/levels.yml");
        loaded = load(YamlConfiguration.loadConfiguration(file),
                levels.exists() ? YamlConfiguration.loadConfiguration(levels) : null);
        getLogger().info("Read " + loaded.islands().size() + " islands from " + file
                + (levels.exists() ? ", with the Level addon" : ""));
    }

    @Override
    public void onDisable() {
        loaded = new Loaded(List.of(), Map.of(), List.of());
    }

    /** What the enabled stand-in read; empty while it isn't enabled. */
    public static Loaded loaded() {
        return loaded;
    }

    private static Loaded load(YamlConfiguration yml, YamlConfiguration levels) {
        Map<UUID, String> names = new HashMap<>();
        ConfigurationSection players = yml.getConfigurationSection("players");
        List<Island> islands = new ArrayList<>();
        ConfigurationSection in = yml.getConfigurationSection("islands");
        for (String id : in == null ? List.<String>of() : in.getKeys(false)) {
            ConfigurationSection i = in.getConfigurationSection(id);
            if (i == null) continue;
            String owner = i.getString("owner");
            Set<UUID> members = new LinkedHashSet<>();
            List<String> named = new ArrayList<>(i.getStringList("members"));
            if (owner != null) named.add(0, owner);
            for (String name : named) {
                UUID uuid = uuid(players, name);
                names.put(uuid, name);
                members.add(uuid);
            }
            islands.add(new Island(id, i.getString("world", "world"), i.getString("name"),
                    owner == null ? null : uuid(players, owner), members, i.getLong("created")));
        }
        List<Addon> addons = levels == null ? List.of() : List.of(new Level(new LevelsManager(levels)));
        return new Loaded(islands, names, addons);
    }

    /** The uuid players.&lt;name&gt; gives, else the offline-mode one. */
    private static UUID uuid(ConfigurationSection names, String name) {
        String given = names == null ? null : names.getString(name);
        return given != null ? UUID.fromString(given)
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
