// Stand-in for the Bukkit API's org.bukkit.event.Event: something that happened on the server.
package org.bukkit.event;

/** An event; async ones are fired off the main thread. */
public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }
}
