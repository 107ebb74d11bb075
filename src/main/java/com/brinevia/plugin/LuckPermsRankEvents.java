/*
 * Registers a LuckPerms listener that passes the uuid of any user whose data is recalculated to a
 * consumer supplied by the caller. available() only checks that the plugin is loaded. register()
 * then reaches the API and subscribes once, returning false on failure so the caller can rely on
 * scheduled pushes instead.
 */
package com.brinevia.plugin;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.user.UserDataRecalculateEvent;

import org.bukkit.Bukkit;

/**
 * Hears LuckPerms rank and permission changes the moment they happen, instead of
 * waiting for the next scheduled push to notice them.
 *
 * <p>The API is obtained lazily and only from here, behind the presence check.
 * Any failure, including linkage errors, falls back to the scheduled push.
 */
final class LuckPermsRankEvents {

    private LuckPermsRankEvents() { }

    static boolean available() {
        return Bukkit.getPluginManager().getPlugin("LuckPerms") != null;
    }

    /**
     * Subscribes, if LuckPerms is present and its event bus can be reached.
     *
     * @return false when it isn't.
     */
    static boolean register(Object plugin, Logger log, Consumer<UUID> onChanged) {
        if (!available()) return false;
        try {
            // The provider is fetched at call time, so LuckPerms classes are only touched after
            // the presence check passes.
            LuckPerms api = LuckPermsProvider.get();
            EventBus bus = api.getEventBus();
            // The event fires on every recalculation of a user's data, so the consumer can receive
            // the same uuid many times.
            bus.subscribe(plugin, UserDataRecalculateEvent.class,
                event -> onChanged.accept(event.getUser().getUniqueId()));
            return true;
        } catch (RuntimeException | LinkageError e) {   // NoClassDefFoundError and IncompatibleClassChangeError
            log.warning("LuckPerms is installed but its event API could not be reached, so rank changes will only be noticed on the next scheduled push: " + e);
            return false;
        }
    }
}
