// Stand-in for the Bukkit API's org.bukkit.BanEntry: one entry of a ban list.
package org.bukkit;

/** One ban. */
public interface BanEntry<T> {
    String getTarget();
}
