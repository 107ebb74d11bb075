// Stand-in for the Bukkit API's org.bukkit.event.EventPriority: the order handlers run in.
package org.bukkit.event;

/** Lowest runs first, monitor last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
