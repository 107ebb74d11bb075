/*
 * Presents Jobs Reborn in two ways: each job as a directory group whose residents are the players
 * working it, and each job as a progression board whose number is a player's level in that job.
 * A player working several jobs is grouped under the one they have the highest level in. Every
 * read is gated by isAvailable, which combines the config switch with installed(). Failures become
 * an empty list, null or -1; towns logs its failure once, until a later read succeeds.
 */
package com.brinevia.plugin;

import com.brinevia.core.ProgressionSource;
import com.brinevia.core.TownSource;
import com.gamingmesh.jobs.Jobs;
import com.gamingmesh.jobs.container.Job;
import com.gamingmesh.jobs.container.JobProgression;
import com.gamingmesh.jobs.container.JobsPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Jobs Reborn's jobs, as groups for the directory and as progression boards (one per job, ranked
 * by job level).
 */
final class JobsProgression implements TownSource, ProgressionSource {

    private final Logger log;

    /** Whether the config allows reading Jobs. */
    private final boolean allowed;

    /**
     * Cleared after a successful towns call, so a new failure after recovery warns again.
     */
    private boolean warnedOnce;

    JobsProgression(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /**
     * Whether Jobs can be read here. Checked by plugin name first, so its class is only loaded on a
     * server that has the plugin.
     */
    static boolean installed() {
        if (Bukkit.getPluginManager().getPlugin("Jobs") == null) return false;
        try {
            Class.forName("com.gamingmesh.jobs.Jobs");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    @Override
    public String noun() {
        return "job";
    }

    @Override
    public String id() {
        return "jobs";
    }

    @Override
    public boolean isAvailable() {
        return allowed && installed();
    }

    // ---------------------------------------------------------------- directory

    /**
     * Up to {@code limit} jobs, most workers first.
     */
    @Override
    public List<TownSource.Town> towns(int limit) {
        List<TownSource.Town> out = new ArrayList<>();
        if (!isAvailable()) return out;
        try {
            // Each player is counted once, under their main job, so the residents add up to the
            // number of players working at all.
            Map<String, Integer> workers = new HashMap<>();
            for (String job : mainJobs().values()) workers.merge(job, 1, Integer::sum);
            List<String> names = new ArrayList<>();
            for (Job job : Jobs.getJobs()) {
                if (job != null && job.getName() != null) names.add(job.getName());
            }
            // Most workers first; a job nobody works sorts last but is still listed.
            Collections.sort(names, new Comparator<String>() {
                @Override public int compare(String a, String b) {
                    return Integer.compare(workers.getOrDefault(b, 0), workers.getOrDefault(a, 0));
                }
            });
            for (String name : names) {
                if (out.size() >= limit) break;
                // Jobs claim no area and have no leader, nation, home or founding date.
                out.add(new TownSource.Town(name, null, workers.getOrDefault(name, 0), -1,
                        null, null, null, null, null));
            }
            warnedOnce = false;
        } catch (Exception | LinkageError e) {
            if (!warnedOnce) {
                log.warning("Jobs is installed but its jobs couldn't be read (" + e
                        + "). The job directory on your site will be empty until this is resolved.");
                warnedOnce = true;
            }
        }
        return out;
    }

    /**
     * The job this player has the highest level in, or null.
     */
    @Override
    public String groupOf(UUID uuid, String name) {
        if (!isAvailable() || uuid == null) return null;
        try {
            return mainJob(Jobs.getPlayerManager().getJobsPlayer(uuid));
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Uuid → main job for every player Jobs knows. Null if it couldn't be read, so the site keeps
     * the last map.
     */
    @Override
    public Map<UUID, String> memberships() {
        if (!isAvailable()) return null;
        try {
            return mainJobs();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** Uuid → main job for every player Jobs has loaded; players with no job are left out. */
    private static Map<UUID, String> mainJobs() {
        Map<UUID, String> out = new HashMap<>();
        for (JobsPlayer player : Jobs.getPlayerManager().getPlayersCache().values()) {
            if (player == null || player.getUniqueId() == null) continue;
            String job = mainJob(player);
            if (job != null) out.put(player.getUniqueId(), job);
        }
        return out;
    }

    /** The name of the player's highest-level job; the first listed wins a tie. */
    private static String mainJob(JobsPlayer player) {
        if (player == null || player.getJobProgression() == null) return null;
        JobProgression best = null;
        for (JobProgression progression : player.getJobProgression()) {
            if (progression == null || progression.getJob() == null) continue;
            if (best == null || progression.getLevel() > best.getLevel()) best = progression;
        }
        return best == null ? null : best.getJob().getName();
    }

    // ---------------------------------------------------------------- progression

    @Override
    public boolean ranksItself() {
        // Levels are collected per player through levelOf and ranked by the caller.
        return false;
    }

    @Override
    public List<ProgressionSource.Rank> top(String board, int limit) {
        return Collections.emptyList();
    }

    /** One board per job, named as Jobs names it. */
    @Override
    public List<String> boards() {
        List<String> out = new ArrayList<>();
        if (!isAvailable()) return out;
        try {
            for (Job job : Jobs.getJobs()) {
                if (job != null && job.getName() != null) out.add(job.getName());
            }
        } catch (Exception | LinkageError e) {
            warn(e);
        }
        return out;
    }

    /** The player's level in the job the board names, matched ignoring case; -1 when they don't work it. */
    @Override
    public long levelOf(UUID player, String name, String board) {
        if (!isAvailable() || player == null || board == null) return -1L;
        try {
            JobsPlayer worker = Jobs.getPlayerManager().getJobsPlayer(player);
            if (worker == null || worker.getJobProgression() == null) return -1L;
            for (JobProgression progression : worker.getJobProgression()) {
                if (progression != null && progression.getJob() != null
                        && board.equalsIgnoreCase(progression.getJob().getName())) {
                    return progression.getLevel();
                }
            }
            return -1L;
        } catch (Exception | LinkageError e) {
            warn(e);
            return -1L;
        }
    }

    private void warn(Throwable e) {
        if (warnedOnce) return;
        warnedOnce = true;
        log.warning("Jobs is installed but couldn't be read (" + e + ").");
    }
}
