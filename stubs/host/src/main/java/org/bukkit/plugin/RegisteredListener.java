// Stand-in for the Bukkit API's org.bukkit.plugin.RegisteredListener: one registered event handler.
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** A listener, the executor that calls it, and when. */
public class RegisteredListener {
    private final Class<? extends Event> type;
    private final Listener listener;
    private final EventExecutor executor;
    private final EventPriority priority;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    public RegisteredListener(Class<? extends Event> type, Listener listener, EventExecutor executor,
                              EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.type = type;
        this.listener = listener;
        this.executor = executor;
        this.priority = priority;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Class<? extends Event> getEventType() { return type; }
    public Listener getListener() { return listener; }
    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }

    /** Hands the event on, unless it is cancelled and this handler skips cancelled events. */
    public void callEvent(Event event) throws EventException {
        if (ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        executor.execute(listener, event);
    }
}
