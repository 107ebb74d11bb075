/*
 * Connects EnderMap to the site through its hostedBridge map, reached by reflection. start checks
 * protocol 1, builds EnderMapLink by name with the api base, key, logger and bridge, starts it and
 * keeps the bridge in a static field; sitePack forwards pack changes through the bridge's
 * "sitePack" Consumer; stop clears that state and stops the link. Since the state is static, one
 * hosting at a time is tracked.
 */
package com.brinevia.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Hosts EnderMap's map on the site through EnderMap's hosted bridge, read by reflection,
 * and passes the site's resource pack on to it.
 */
final class EnderMapHosting {

    /**
     * null whenever not hosting; sitePack then does nothing.
     */
    private volatile static Map<?, ?> bridge;

    /** The last pack handed to EnderMap ("url sha1", or empty for none). */
    private volatile static String lastPack = "";

    private EnderMapHosting() {
    }

    /** Starts hosting if EnderMap is enabled and speaks protocol 1; returns the running link or null. */
    static Object start(Plugin self, String apiBase, String key, Logger log) {
        Plugin map = self.getServer().getPluginManager().getPlugin("EnderMap");
        if (map == null || !map.isEnabled()) return null;
        try {
            Object found = map.getClass().getMethod("hostedBridge").invoke(map);
            if (!(found instanceof Map<?, ?> hosted)) return null;
            Object protocol = hosted.get("protocol");
            if (!(protocol instanceof Integer version) || version != 1) {
                log.warning("This EnderMap speaks a different hosting protocol than this BrineVia plugin."
                        + " Update both to their latest versions to put the map on your site.");
                return null;
            }
            // Loaded by name; its constructor must take (String, String, Logger, Map) and it must
            // have a public start().
            Class<?> link = Class.forName("com.brinevia.plugin.endermap.EnderMapLink");
            Object running = link.getConstructor(String.class, String.class, Logger.class, Map.class)
                    .newInstance(apiBase, key, log, found);
            link.getMethod("start").invoke(running);
            // Kept only after start succeeded; resetting lastPack makes the next sitePack call
            // always forward.
            bridge = hosted;
            lastPack = "";
            log.info("Connecting EnderMap to your BrineVia site.");
            return running;
        } catch (NoSuchMethodException e) {
            log.warning("This EnderMap is too old to be hosted on BrineVia."
                    + " Update it to put the map on your site.");
        } catch (ReflectiveOperationException | LinkageError e) {
            log.log(Level.WARNING, "Couldn't connect EnderMap to BrineVia", e);
        }
        return null;
    }

    /**
     * Hands the site's pack to EnderMap, only when it changed. An empty map means no pack.
     */
    @SuppressWarnings("unchecked")
    static void sitePack(String url, String sha1) {
        Map<?, ?> b = bridge;
        if (b == null) return;
        // url "u" with sha1 "s" gives "u s"; if either is null the result is "", meaning no pack.
        String now = url != null && sha1 != null ? url + " " + sha1 : "";
        if (now.equals(lastPack)) return;
        Object hook = b.get("sitePack");
        if (!(hook instanceof Consumer)) return;
        // Updated only once a Consumer hook is found, so without a hook later calls keep checking.
        lastPack = now;
        // An empty map tells EnderMap there is no pack.
        Map<String, Object> pack = new HashMap<>();
        if (!now.isEmpty()) {
            pack.put("url", url);
            pack.put("sha1", sha1);
        }
        // Exceptions from the hook are ignored; lastPack is already set, so the same pack isn't
        // sent again.
        try {
            ((Consumer<Map<String, Object>>) hook).accept(pack);
        } catch (RuntimeException ignored) {
        }
    }

    /** Stops hosting and forgets the bridge. */
    static void stop(Object running) {
        // Cleared before stopping so a sitePack call during stop does nothing.
        bridge = null;
        lastPack = "";
        if (running == null) return;
        try {
            // stop() is looked up on the running object's class and called with no arguments;
            // reflective failures are ignored.
            running.getClass().getMethod("stop").invoke(running);
        } catch (ReflectiveOperationException ignored) {
        }
    }
}
