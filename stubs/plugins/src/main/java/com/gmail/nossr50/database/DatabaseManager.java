// Stand-in for mcMMO's com.gmail.nossr50.database.DatabaseManager: the skill leaderboards over plugins/mcMMO/data.yml.
package com.gmail.nossr50.database;

import com.brinevia.stubs.standin.YamlData;
import com.gmail.nossr50.datatypes.database.PlayerStat;
import com.gmail.nossr50.datatypes.skills.PrimarySkillType;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

public final class DatabaseManager {
    private final YamlData data;

    public DatabaseManager(YamlData data) {
        this.data = data;
    }

    /**
     * One page of a skill's board, highest level first: page 1 holds ranks 1 to statsPerPage.
     * Players without a level in the skill aren't on it.
     */
    public List<PlayerStat> readLeaderboard(PrimarySkillType skill, int pageNumber, int statsPerPage) {
        List<PlayerStat> all = new ArrayList<>();
        ConfigurationSection players = data.section("players");
        for (String uuid : players.getKeys(false)) {
            ConfigurationSection player = players.getConfigurationSection(uuid);
            if (player == null || !player.isInt("skills." + skill.name())) continue;
            all.add(new PlayerStat(player.getString("name", uuid), player.getInt("skills." + skill.name())));
        }
        all.sort((a, b) -> Integer.compare(b.statVal, a.statVal));
        int from = Math.min(all.size(), Math.max(0, (pageNumber - 1) * statsPerPage));
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + statsPerPage)));
    }
}
