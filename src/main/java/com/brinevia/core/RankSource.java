/*
 * Lets a platform supply the rank a player is published with; styling is optional, and the default
 * gives null.
 */
package com.brinevia.core;

import java.util.UUID;

/**
 * Where a player's rank comes from on this server.
 */
public interface RankSource {

    /** The rank this player should be published with. */
    String rankOf(UUID uuid, String username);

    boolean isAvailable();

    /** The rank's prefix and colour, or {@code null} by default. */
    default RankStyle styleOf(UUID uuid, String username) {
        return null;
    }
}
