// Stand-in for Lands' me.angeschossen.lands.api.player.LandPlayer: a player as Lands knows them.
package me.angeschossen.lands.api.player;

import me.angeschossen.lands.api.land.Land;

/** A player and the land they own, if any. */
public final class LandPlayer {
    private final Land owning;

    public LandPlayer(Land owning) {
        this.owning = owning;
    }

    /** The land this player owns, or null. */
    public Land getOwningLand() { return owning; }
}
