// Stand-in for the Bukkit API's org.bukkit.event.HandlerList: the registered event handlers.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/**
 * The handlers, kept in one table for all event types; an event reaches every handler
 * registered for its class or a superclass.
 */
public class HandlerList {
    private static final List<RegisteredListener> ALL = new CopyOnWriteArrayList<>();

    /** Adds a handler. */
    public static void add(RegisteredListener listener) {
        ALL.add(listener);
    }

    /** The handlers that hear this event, lowest priority first. */
    public static List<RegisteredListener> listenersFor(Event event) {
        List<RegisteredListener> out = new ArrayList<>();
        for (RegisteredListener l : ALL) if (l.getEventType().isInstance(event)) out.add(l);
        out.sort(Comparator.comparing(RegisteredListener::getPriority));
        return out;
    }

    public static void unregisterAll() {
        ALL.clear();
    }

    public static void unregisterAll(Listener listener) {
        ALL.removeIf(l -> l.getListener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.removeIf(l -> l.getPlugin() == plugin);
    }
}
