/*
 * Reads last-seen time, AFK and mute state from EssentialsX. Every lookup resolves the plugin
 * afresh through essentials(), which returns it only when it is enabled and implements
 * IEssentials, then asks for the User by UUID. Any failure turns into null, meaning unknown; only
 * lastSeenOf and the lookup itself log, and at most once.
 */
package com.brinevia.plugin;

import com.earth2me.essentials.IEssentials;
import com.earth2me.essentials.User;

import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * The bridge to EssentialsX: when a player was last seen, and whether they are AFK or
 * muted.
 */
final class EssentialsBridge {

    private final Logger log;
    /** The admin switch for this integration. */
    private final boolean allowed;
    /** We don't nag more than once. */
    private boolean warnedOnce = false;

    EssentialsBridge(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /** Whether EssentialsX is there and the integration isn't switched off. */
    boolean isPresent() {
        if (!allowed) return false;
        return essentials() != null;
    }

    /**
     * The later of EssentialsX's last logout and last login, or null if it isn't
     * installed, doesn't know the player, has no time, or didn't answer. null means
     * "doesn't know", never 0.
     */
    Long lastSeenOf(UUID uuid) {
        IEssentials essentials = essentials();
        if (essentials == null || uuid == null) return null;
        try {
            User user = essentials.getUser(uuid);
            if (user == null) return null;
            long logout = user.getLastLogout();
            long login = user.getLastLogin();
            // Logout 1000 and login 1500 give 1500; both 0 (or negative) give null.
            long best = Math.max(logout, login);
            return best > 0 ? best : null;
        } catch (Exception | LinkageError e) {
            warnOnce("EssentialsX is installed but its user data couldn't be read: " + e);
            return null;
        }
    }

    /** Whether EssentialsX has the player as AFK, or null if it doesn't know. */
    Boolean afk(UUID uuid) {
        IEssentials essentials = essentials();
        if (essentials == null || uuid == null) return null;
        try {
            User user = essentials.getUser(uuid);
            return user == null ? null : user.isAfk();
        } catch (Exception | LinkageError e) {
            // Failures here return null without a warning.
            return null;
        }
    }

    /** Whether EssentialsX has the player muted. Same null as {@link #afk}. */
    Boolean muted(UUID uuid) {
        IEssentials essentials = essentials();
        if (essentials == null || uuid == null) return null;
        try {
            User user = essentials.getUser(uuid);
            return user == null ? null : user.isMuted();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** The loaded EssentialsX instance, or null. */
    private IEssentials essentials() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("Essentials");
        // Disabled counts as absent.
        if (plugin == null || !plugin.isEnabled()) return null;
        try {
            // The instanceof check loads IEssentials, so a missing or mismatched API surfaces here
            // as a LinkageError.
            return plugin instanceof IEssentials essentials ? essentials : null;
        } catch (LinkageError e) {
            // An EssentialsX whose API classes can't be loaded.
            warnOnce("EssentialsX is installed but its API isn't the shape BrineVia expects: " + e);
            return null;
        }
    }

    private void warnOnce(String message) {
        // The first warning sets the flag; every later one is dropped.
        if (warnedOnce) return;
        log.warning(message);
        warnedOnce = true;
    }
}
