// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitTask: a scheduled task.
package org.bukkit.scheduler;

/** A task the scheduler holds. */
public interface BukkitTask {
    int getTaskId();
    void cancel();
}
