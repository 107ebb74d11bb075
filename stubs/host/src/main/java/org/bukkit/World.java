// Stand-in for the Bukkit API's org.bukkit.World: a world the host has loaded.
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

/** A loaded world. */
public interface World {
    String getName();
    UUID getUID();
    File getWorldFolder();
    List<Player> getPlayers();
    Location getSpawnLocation();
    <T> T getGameRuleValue(GameRule<T> rule);
    <T> boolean setGameRule(GameRule<T> rule, T value);
}
