// Stand-in for the Bukkit API's org.bukkit.event.Listener: a class whose @EventHandler methods hear events.
package org.bukkit.event;

/** Marks an event listener. */
public interface Listener {
}
