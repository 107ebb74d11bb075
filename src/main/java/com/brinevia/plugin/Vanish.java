/*
 * Decides whether a player is vanished by asking three sources in order: the "vanished" metadata,
 * the SuperVanish/PremiumVanish API found by reflection, then EssentialsX. The first yes wins, and
 * any exception counts as no. The reflective method is looked up once and kept in static fields
 * shared by every call.
 */
package com.brinevia.plugin;

import com.earth2me.essentials.IEssentials;
import com.earth2me.essentials.User;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * Asks "is this player vanished right now?" of the vanish plugins it knows: the "vanished"
 * metadata flag, the SuperVanish/PremiumVanish API and EssentialsX. Any failure counts as
 * "not vanished".
 */
final class Vanish {

    private Vanish() {}

    static boolean isVanished(Player player) {
        // Generic first, any vanish plugin that sets the "vanished" metadata flag
        try {
            for (MetadataValue v : player.getMetadata("vanished")) {
                // One true value among the metadata entries is enough.
                if (v.asBoolean()) return true;
            }
        } catch (RuntimeException ignored) {}
        // SuperVanish / PremiumVanish expose a real API
        Method api = vanishApi();
        if (api != null) {
            try {
                // Invoked with a null target, as for a static method. Only Boolean.TRUE counts, so
                // null or any other result means no.
                if (Boolean.TRUE.equals(api.invoke(null, player))) return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        // EssentialsX's own vanish
        Plugin ess = Bukkit.getPluginManager().getPlugin("Essentials");
        if (ess != null && ess.isEnabled()) {
            try {
                // EssentialsX is the last source, so its answer is returned directly.
                if (!(ess instanceof IEssentials essentials)) return false;
                User user = essentials.getUser(player);
                if (user == null || !user.isVanished()) return false;
                return true;
            } catch (Exception | LinkageError ignored) {}
        }
        return false;
    }

    /**
     * Stays null when no vanish plugin provides the method; vanishApiLooked stops that null from
     * causing another search.
     */
    private static Method vanishApi;
    private static boolean vanishApiLooked;

    /** A vanish plugin's isInvisible(Player), looked up once; null when none is found. */
    private static synchronized Method vanishApi() {
        if (vanishApiLooked) return vanishApi;
        // Set before searching, so even a failed search is never repeated.
        vanishApiLooked = true;
        for (String name : new String[] {"SuperVanish", "PremiumVanish"}) {
            Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
            if (plugin == null) continue;
            // Loaded through the vanish plugin's own classloader.
            try {
                Class<?> c = Class.forName(
                        "de.myzelyam.api.vanish.VanishAPI", true, plugin.getClass().getClassLoader());
                vanishApi = c.getMethod("isInvisible", Player.class);
                // The first plugin whose API loads wins; PremiumVanish is tried only when
                // SuperVanish is absent or its lookup fails.
                break;
            } catch (ReflectiveOperationException | LinkageError ignored) {}
        }
        return vanishApi;
    }
}
