// Stand-in for the Bukkit API's org.bukkit.event.Cancellable: an event a handler may cancel.
package org.bukkit.event;

/** An event that can be cancelled. */
public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
