// Stand-in for Jobs Reborn's com.gamingmesh.jobs.PlayerManager: the players of plugins/Jobs/data.yml and their jobs.
package com.gamingmesh.jobs;

import com.brinevia.stubs.standin.YamlData;
import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobProgression;
import com.gamingmesh.jobs.container.JobsPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/** Players as data.yml has them under {@code players.<uuid>}. */
public final class PlayerManager {
    private final YamlData data;

    PlayerManager(YamlData data) {
        this.data = data;
    }

    /** The player with this uuid, or null when data.yml doesn't list them. */
    public JobsPlayer getJobsPlayer(UUID uuid) {
        ConfigurationSection player = data.section("players").getConfigurationSection(uuid.toString());
        return player == null ? null : read(uuid, player);
    }

    /** Every player, by lower-case name. */
    public Map<String, JobsPlayer> getPlayersCache() {
        Map<String, JobsPlayer> out = new LinkedHashMap<>();
        ConfigurationSection players = data.section("players");
        for (String key : players.getKeys(false)) {
            ConfigurationSection player = players.getConfigurationSection(key);
            if (player == null) continue;
            JobsPlayer read = read(UUID.fromString(key), player);
            out.put(String.valueOf(read.getName()).toLowerCase(Locale.ROOT), read);
        }
        return out;
    }

    private JobsPlayer read(UUID uuid, ConfigurationSection player) {
        List<String> known = data.get().getStringList("jobs");
        List<JobProgression> jobs = new ArrayList<>();
        ConfigurationSection levels = player.getConfigurationSection("jobs");
        if (levels != null) {
            for (String job : levels.getKeys(false)) {
                // a job that isn't in the jobs list is one Jobs doesn't have
                if (known.contains(job)) jobs.add(new JobProgression(new Job(job), levels.getInt(job)));
            }
        }
        return new JobsPlayer(uuid, player.getString("name"), jobs);
    }
}
