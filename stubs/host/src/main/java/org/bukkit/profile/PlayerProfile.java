// Stand-in for the Bukkit API's org.bukkit.profile.PlayerProfile: a player's game profile.
package org.bukkit.profile;

import java.util.UUID;

/** A player's id, name and skin. */
public interface PlayerProfile {
    UUID getUniqueId();
    String getName();
    PlayerTextures getTextures();
}
