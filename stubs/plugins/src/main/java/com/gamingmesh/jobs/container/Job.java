// Stand-in for Jobs Reborn's com.gamingmesh.jobs.container.Job: a job, by name.
package com.gamingmesh.jobs.container;

public final class Job {
    private final String name;

    public Job(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
