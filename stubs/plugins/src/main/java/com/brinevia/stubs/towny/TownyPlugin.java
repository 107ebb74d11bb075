// Stand-in for the Towny plug-in: towns, nations and residents read from plugins/Towny/towny.yml.
package com.brinevia.stubs.towny;

import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;
import com.palmergames.bukkit.towny.object.TownBlock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Towny over one file the operator edits. Players are named; players.&lt;name&gt; gives a uuid, and
 * a name not listed there gets the offline-mode uuid. Read once on enable.
 */
public final class TownyPlugin extends JavaPlugin {

    /** What the file holds, as Towny's objects. */
    public record Loaded(List<Town> towns, List<Nation> nations, List<Resident> residents) { }

    private static volatile Loaded loaded = new Loaded(List.of(), List.of(), List.of());

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "towny.yml");
        if (!file.exists()) saveResource("towny.yml", false);
        // Towns, nations and residents come only from towny.yml and only on enable, and nothing is
        // ever written back, whereas Towny itself keeps them in its own data store and saves
        // changes there.
        loaded = load(YamlConfiguration.loadConfiguration(file));
        getLogger().info("Read " + loaded.towns().size() + " towns and " + loaded.nations().size()
                + " nations from " + file);
    }

    @Override
    public void onDisable() {
        loaded = new Loaded(List.of(), List.of(), List.of());
    }

    /** What the enabled stand-in read; empty while it isn't enabled. */
    public static Loaded loaded() {
        return loaded;
    }

    private static Loaded load(YamlConfiguration yml) {
        Map<String, Resident> residents = new LinkedHashMap<>();
        ConfigurationSection players = section(yml, "players");
        for (String name : players.getKeys(false)) resident(residents, players, name);

        Map<String, Town> towns = new LinkedHashMap<>();
        ConfigurationSection townsIn = section(yml, "towns");
        for (String name : townsIn.getKeys(false)) {
            ConfigurationSection t = townsIn.getConfigurationSection(name);
            if (t == null) continue;
            List<Resident> living = new ArrayList<>();
            for (String who : t.getStringList("residents")) living.add(resident(residents, players, who));
            String mayorName = t.getString("mayor");
            Resident mayor = mayorName == null ? null : resident(residents, players, mayorName);
            if (mayor != null && !living.contains(mayor)) living.add(0, mayor);
            List<TownBlock> blocks = new ArrayList<>();
            for (String block : t.getStringList("townblocks")) {
                String[] at = block.split(";");
                blocks.add(new TownBlock(at[0], Integer.parseInt(at[1].trim()), Integer.parseInt(at[2].trim())));
            }
            towns.put(name, new Town(name, mayor, living, blocks, t.getString("board"),
                    t.getLong("registered"), t.getBoolean("open"), t.getDouble("balance")));
        }

        List<Nation> nations = new ArrayList<>();
        ConfigurationSection nationsIn = section(yml, "nations");
        for (String name : nationsIn.getKeys(false)) {
            ConfigurationSection n = nationsIn.getConfigurationSection(name);
            if (n == null) continue;
            List<Town> members = new ArrayList<>();
            for (String town : n.getStringList("towns")) {
                if (towns.containsKey(town)) members.add(towns.get(town));
            }
            Town capital = towns.get(n.getString("capital", ""));
            if (capital != null && !members.contains(capital)) members.add(0, capital);
            nations.add(new Nation(name, capital, members, n.getString("board"),
                    n.getLong("registered"), n.getBoolean("open"), n.getDouble("balance")));
        }
        return new Loaded(new ArrayList<>(towns.values()), nations, new ArrayList<>(residents.values()));
    }

    private static ConfigurationSection section(YamlConfiguration yml, String path) {
        ConfigurationSection found = yml.getConfigurationSection(path);
        return found != null ? found : yml.createSection(path);
    }

    /** The one resident of this name, made on first mention. */
    private static Resident resident(Map<String, Resident> residents, ConfigurationSection players, String name) {
        // A name not listed under players gets the offline-mode uuid made from the name, whereas
        // real Towny takes a resident's uuid from the player who joined, so on an online-mode
        // server the two differ.
        return residents.computeIfAbsent(name, n -> new Resident(n, players.getString(n) != null
                ? UUID.fromString(players.getString(n))
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8))));
    }
}
