// Stand-in for the PlotSquared plug-in: plot areas and plots read from plugins/PlotSquared/plots.yml.
package com.brinevia.stubs.plotsquared;

import com.plotsquared.core.plot.Plot;
import com.plotsquared.core.plot.PlotArea;
import com.plotsquared.core.plot.PlotId;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * PlotSquared over one file the operator edits: plots by world, then by id "x;y". Players are
 * named; players.&lt;name&gt; gives a uuid, and a name not listed there gets the offline-mode uuid.
 * Read once on enable.
 */
public final class PlotSquaredPlugin extends JavaPlugin {

    private static volatile List<PlotArea> areas = List.of();

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "plots.yml");
        if (!file.exists()) saveResource("plots.yml", false);
        areas = load(YamlConfiguration.loadConfiguration(file));
        int plots = 0;
        for (PlotArea area : areas) plots += area.getPlots().size();
        getLogger().info("Read " + plots + " plots in " + areas.size() + " areas from " + file);
    }

    @Override
    public void onDisable() {
        areas = List.of();
    }

    /** The areas of the enabled stand-in; none while it isn't enabled. */
    public static List<PlotArea> areas() {
        return areas;
    }

    private static List<PlotArea> load(YamlConfiguration yml) {
        ConfigurationSection names = yml.getConfigurationSection("players");
        List<PlotArea> out = new ArrayList<>();
        ConfigurationSection in = yml.getConfigurationSection("areas");
        for (String world : in == null ? List.<String>of() : in.getKeys(false)) {
            ConfigurationSection plots = in.getConfigurationSection(world);
            PlotArea area = new PlotArea(world);
            for (String id : plots == null ? List.<String>of() : plots.getKeys(false)) {
                ConfigurationSection p = plots.getConfigurationSection(id);
                if (p == null) continue;
                String owner = p.getString("owner");
                Set<PlotId> merged = new HashSet<>();
                for (String other : p.getStringList("merged")) merged.add(PlotId.fromString(other));
                new Plot(area, PlotId.fromString(id), owner == null ? null : uuid(names, owner),
                        p.getString("alias", ""), uuids(names, p.getStringList("members")),
                        uuids(names, p.getStringList("trusted")), p.getLong("timestamp"), merged);
            }
            out.add(area);
        }
        return out;
    }

    private static HashSet<UUID> uuids(ConfigurationSection names, List<String> players) {
        HashSet<UUID> out = new HashSet<>();
        for (String name : players) out.add(uuid(names, name));
        return out;
    }

    /** The uuid players.&lt;name&gt; gives, else the offline-mode one. */
    private static UUID uuid(ConfigurationSection names, String name) {
        String given = names == null ? null : names.getString(name);
        return given != null ? UUID.fromString(given)
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
