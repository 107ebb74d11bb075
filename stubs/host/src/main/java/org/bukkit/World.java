// Stand-in for the Bukkit API's org.bukkit.World: a world the host has loaded.
package org.bukkit;

import java.io.File;

/** A loaded world. */
public interface World {
    String getName();
    File getWorldFolder();
    <T> T getGameRuleValue(GameRule<T> rule);
    <T> boolean setGameRule(GameRule<T> rule, T value);
}
