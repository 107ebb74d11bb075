// Stand-in for Jobs Reborn's com.gamingmesh.jobs.container.JobsPlayer: a player and the jobs they work.
package com.gamingmesh.jobs.container;

import java.util.List;
import java.util.UUID;

public final class JobsPlayer {
    private final UUID uuid;
    private final String name;
    private final List<JobProgression> jobs;

    public JobsPlayer(UUID uuid, String name, List<JobProgression> jobs) {
        this.uuid = uuid;
        this.name = name;
        this.jobs = jobs;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public List<JobProgression> getJobProgression() {
        return jobs;
    }
}
