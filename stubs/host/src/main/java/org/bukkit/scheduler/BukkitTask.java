// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitTask: a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task the scheduler holds. */
public interface BukkitTask {
    int getTaskId();
    Plugin getOwner();
    boolean isSync();
    boolean isCancelled();
    void cancel();
}
