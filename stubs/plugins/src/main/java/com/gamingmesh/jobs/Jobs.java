// Stand-in for Jobs Reborn's main class com.gamingmesh.jobs.Jobs: the jobs and each player's job levels, from plugins/Jobs/data.yml.
package com.gamingmesh.jobs;

import com.brinevia.stubs.standin.YamlData;
import com.gamingmesh.jobs.container.Job;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in "Jobs": its jobs are the {@code jobs} list of data.yml. */
public final class Jobs extends JavaPlugin {
    static final String HEADER = String.join("\n",
            "# Stand-in Jobs data, read again whenever this file changes.",
            "# jobs: [Miner, Woodcutter]",
            "# players:",
            "#   <uuid>: {name: Steve, jobs: {Miner: 12, Woodcutter: 3}}",
            "jobs: []",
            "players: {}",
            "");

    private static Jobs instance;
    private YamlData data;
    private PlayerManager players;

    @Override
    public void onEnable() {
        data = new YamlData(getDataFolder(), "data.yml", HEADER);
        players = new PlayerManager(data);
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    /** Every job, in the order data.yml lists them. */
    public static List<Job> getJobs() {
        List<Job> out = new ArrayList<>();
        for (String name : instance.data.get().getStringList("jobs")) out.add(new Job(name));
        return out;
    }

    public static PlayerManager getPlayerManager() {
        return instance.players;
    }
}
