// Stand-in for CarbonChat's net.draycia.carbon.api.event.CarbonEventHandler: its event bus.
package net.draycia.carbon.api.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.draycia.carbon.api.event.events.CarbonChatEvent;

/** Subscribers by event type, called in order (lowest first) on the emitting thread. */
public final class CarbonEventHandler {
    private record Subscriber(Class<?> type, int order, boolean acceptsCancelled, Consumer<Object> call) { }

    private final List<Subscriber> subscribers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public synchronized <T extends CarbonEvent> void subscribe(Class<T> type, int order, boolean acceptsCancelled,
                                                               Consumer<T> subscriber) {
        subscribers.add(new Subscriber(type, order, acceptsCancelled, e -> subscriber.accept((T) e)));
        subscribers.sort(Comparator.comparingInt(Subscriber::order));
    }

    /** Hands the event to each subscriber of its type; a cancelled chat event only to those that accept it. */
    public <T extends CarbonEvent> T emit(T event) {
        List<Subscriber> now;
        synchronized (this) { now = List.copyOf(subscribers); }
        for (Subscriber s : now) {
            if (!s.type().isInstance(event)) continue;
            if (!s.acceptsCancelled() && event instanceof CarbonChatEvent chat && chat.cancelled()) continue;
            s.call().accept(event);
        }
        return event;
    }
}
