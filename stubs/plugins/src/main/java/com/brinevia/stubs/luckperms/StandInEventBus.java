// Stand-in for LuckPerms' event bus (net.luckperms.api.event.EventBus): subscriptions, and posting an event to them.
package com.brinevia.stubs.luckperms;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.LuckPermsEvent;

final class StandInEventBus implements EventBus {
    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();
    private final Logger log;

    StandInEventBus(Logger log) {
        this.log = log;
    }

    @Override
    public <T extends LuckPermsEvent> EventSubscription<T> subscribe(Class<T> eventClass, Consumer<? super T> handler) {
        Subscription<T> subscription = new Subscription<>(eventClass, handler);
        subscriptions.add(subscription);
        return subscription;
    }

    @Override
    public <T extends LuckPermsEvent> EventSubscription<T> subscribe(Object plugin, Class<T> eventClass, Consumer<? super T> handler) {
        // The plugin argument is dropped, so the subscription lasts until it is closed; LuckPerms
        // ties such a subscription to the plugin and removes it when that plugin disables.
        return subscribe(eventClass, handler);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends LuckPermsEvent> Set<EventSubscription<T>> getSubscriptions(Class<T> eventClass) {
        Set<EventSubscription<T>> out = new LinkedHashSet<>();
        for (Subscription<?> subscription : subscriptions) {
            if (subscription.eventClass == eventClass) out.add((EventSubscription<T>) subscription);
        }
        return out;
    }

    /** Hands the event to every subscription for its type; a failing handler is logged, not thrown. */
    @SuppressWarnings("unchecked")
    void post(LuckPermsEvent event) {
        for (Subscription<?> subscription : subscriptions) {
            if (!subscription.eventClass.isInstance(event)) continue;
            try {
                ((Consumer<Object>) subscription.handler).accept(event);
            } catch (RuntimeException e) {
                log.warning("A LuckPerms event handler failed: " + e);
            }
        }
    }

    private final class Subscription<T extends LuckPermsEvent> implements EventSubscription<T> {
        final Class<T> eventClass;
        final Consumer<? super T> handler;

        Subscription(Class<T> eventClass, Consumer<? super T> handler) {
            this.eventClass = eventClass;
            this.handler = handler;
        }

        @Override public Class<T> getEventClass() { return eventClass; }
        @Override public boolean isActive() { return subscriptions.contains(this); }
        @Override public void close() { subscriptions.remove(this); }
        @Override public Consumer<? super T> getHandler() { return handler; }
    }
}
