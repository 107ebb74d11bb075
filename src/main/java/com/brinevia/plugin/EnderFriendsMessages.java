/*
 * Builds the handler table for SiteRequests from the given handlers plus EnderFriends' bridge, and
 * starts the relay only when there is something to handle. start copies the others, adds the
 * bridge's functions under "friends." keys, then creates and starts SiteRequests; if a friends
 * handler is live it also starts FriendsNews and ties its stop to the relay's. stop accepts the
 * null that start returns when nothing was started.
 */
package com.brinevia.plugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Connects EnderFriends' site bridge to BrineVia's site requests, along with any other
 * request handlers.
 */
final class EnderFriendsMessages {

    /**
     * The bridge's handlers, each under "friends." plus its name. Entries that aren't a
     * named function are skipped.
     */
    static Map<String, Function<Map<String, Object>, Map<String, Object>>> handlersFrom(
            Map<?, ?> bridge) {
        Map<String, Function<Map<String, Object>, Map<String, Object>>> handlers = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : bridge.entrySet()) {
            // A String key with a Function value, such as "send", becomes "friends.send";
            // non-String keys and other values, like the Integer under "protocol", are skipped.
            if (entry.getKey() instanceof String name && entry.getValue() instanceof Function) {
                @SuppressWarnings("unchecked")
                var handler = (Function<Map<String, Object>, Map<String, Object>>) entry.getValue();
                handlers.put("friends." + name, handler);
            }
        }
        return handlers;
    }

    private EnderFriendsMessages() {
    }

    static SiteRequests start(Plugin self, Supplier<SiteRequests.Link> link, Logger log,
                              Map<String, Function<Map<String, Object>, Map<String, Object>>> others) {
        // A copy, so the caller's map is left unchanged; insertion order is kept.
        Map<String, Function<Map<String, Object>, Map<String, Object>>> handlers = new LinkedHashMap<>(others);
        Map<?, ?> bridge = friendsBridge(self, log);
        // Added after the others, so a bridge handler replaces another handler with the same key.
        if (bridge != null) handlers.putAll(handlersFrom(bridge));
        if (handlers.isEmpty()) return null; // nothing to handle, so no relay either
        // The supplier is called once here for the relay; FriendsNews receives the supplier
        // itself.
        SiteRequests relay = new SiteRequests(link.get(), handlers, log);
        relay.start();
        if (bridge != null && relay.handlesAny("friends.")) {
            FriendsNews news = FriendsNews.listen(bridge, link, log);
            // FriendsNews is stopped together with the relay.
            if (news != null) relay.alsoStop(news::stop);
            log.info("EnderFriends' friends and messages can be seen and answered on your BrineVia site.");
        }
        return relay;
    }

    /**
     * EnderFriends' site bridge, read by reflection, or null if EnderFriends isn't enabled,
     * too old, or speaks another protocol version than 1.
     */
    private static Map<?, ?> friendsBridge(Plugin self, Logger log) {
        Plugin friends = self.getServer().getPluginManager().getPlugin("EnderFriends");
        if (friends == null || !friends.isEnabled()) return null;
        try {
            // siteBridge is called with no arguments; only a Map result is accepted.
            Object found = friends.getClass().getMethod("siteBridge").invoke(friends);
            if (!(found instanceof Map<?, ?> bridge)) return null;
            Object protocol = bridge.get("protocol");
            // The protocol must be the Integer 1; a missing or differently typed value counts as a
            // different protocol.
            if (!(protocol instanceof Integer version) || version != 1) {
                log.warning("This EnderFriends speaks a different protocol than this BrineVia plugin."
                        + " Update both to their latest versions to read in-game messages on your site.");
                return null;
            }
            return bridge;
        } catch (NoSuchMethodException e) {
            log.warning("This EnderFriends is too old to put messages on BrineVia."
                    + " Update it to read them on your site.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            log.log(Level.WARNING, "Couldn't connect EnderFriends' messages to BrineVia", e);
        }
        return null;
    }

    static void stop(SiteRequests relay) {
        if (relay != null) relay.stop();
    }
}
