// Stand-in for Lands' me.angeschossen.lands.api.LandsIntegration: another plug-in's handle on the lands.
package me.angeschossen.lands.api;

import com.brinevia.stubs.lands.LandsPlugin;

import java.util.Collection;
import java.util.UUID;

import me.angeschossen.lands.api.land.Land;
import me.angeschossen.lands.api.player.LandPlayer;

import org.bukkit.plugin.Plugin;

/** Obtained per plug-in with {@link #of}; reads what the enabled Lands stand-in loaded. */
public interface LandsIntegration {

    static LandsIntegration of(Plugin plugin) {
        return LandsPlugin.integration(plugin);
    }

    Collection<Land> getLands();

    /** The player as Lands knows them, or null when Lands doesn't. */
    LandPlayer getLandPlayer(UUID uuid);
}
