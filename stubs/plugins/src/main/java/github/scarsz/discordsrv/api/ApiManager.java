// Stand-in for DiscordSRV's github.scarsz.discordsrv.api.ApiManager: its event bus.
package github.scarsz.discordsrv.api;

import github.scarsz.discordsrv.api.events.Event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Keeps the subscribed objects and calls their {@link Subscribe} methods, on the caller's thread. */
public final class ApiManager {
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(Object listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public boolean unsubscribe(Object listener) {
        return listeners.remove(listener);
    }

    /** Hands the event to each subscriber method that takes it, LOWEST first; returns it. */
    public <E extends Event> E callEvent(E event) {
        for (ListenerPriority priority : ListenerPriority.values()) {
            for (Object listener : listeners) {
                for (Method m : listener.getClass().getMethods()) {
                    Subscribe s = m.getAnnotation(Subscribe.class);
                    if (s == null || s.priority() != priority || m.getParameterCount() != 1
                            || !m.getParameterTypes()[0].isInstance(event)) continue;
                    try {
                        // The listener's class may be package-private, as in the plug-ins that hear us.
                        m.setAccessible(true);
                        m.invoke(listener, event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        Logger.getLogger("DiscordSRV").log(Level.WARNING, "A listener failed on "
                                + event.getClass().getSimpleName(), e instanceof InvocationTargetException t ? t.getCause() : e);
                    }
                }
            }
        }
        return event;
    }
}
