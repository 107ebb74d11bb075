// Stand-in for VotingPlugin's main class com.bencodez.votingplugin.VotingPluginMain: vote totals per player, from plugins/VotingPlugin/data.yml.
package com.bencodez.votingplugin;

import com.bencodez.votingplugin.topvoter.TopVoter;
import com.bencodez.votingplugin.topvoter.TopVoterPlayer;
import com.brinevia.stubs.standin.YamlData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in "VotingPlugin". */
public final class VotingPluginMain extends JavaPlugin {
    static final String HEADER = String.join("\n",
            "# Stand-in VotingPlugin data, read again whenever this file changes: each player's vote totals.",
            "# players:",
            "#   <uuid>: {name: Steve, alltime: 40, monthly: 9, weekly: 3, daily: 1}",
            "players: {}",
            "");

    private static VotingPluginMain plugin;
    private YamlData data;

    @Override
    public void onEnable() {
        data = new YamlData(getDataFolder(), "data.yml", HEADER);
        plugin = this;
    }

    @Override
    public void onDisable() {
        plugin = null;
    }

    public static VotingPluginMain getPlugin() {
        return plugin;
    }

    /** The players with votes in the window, most votes first. */
    public LinkedHashMap<TopVoterPlayer, Integer> getTopVoter(TopVoter top) {
        ConfigurationSection players = data.section("players");
        List<Map.Entry<TopVoterPlayer, Integer>> rows = new ArrayList<>();
        for (String uuid : players.getKeys(false)) {
            int votes = players.getInt(uuid + "." + top.key());
            if (votes <= 0) continue;
            UUID id = UUID.fromString(uuid);
            // the name the file gives, else the server's
            String name = players.getString(uuid + ".name", Bukkit.getOfflinePlayer(id).getName());
            rows.add(Map.entry(new TopVoterPlayer(id, name), votes));
        }
        rows.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        LinkedHashMap<TopVoterPlayer, Integer> out = new LinkedHashMap<>();
        for (Map.Entry<TopVoterPlayer, Integer> row : rows) out.put(row.getKey(), row.getValue());
        return out;
    }
}
