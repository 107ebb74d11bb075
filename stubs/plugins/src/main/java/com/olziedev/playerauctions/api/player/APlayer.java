// Stand-in for PlayerAuctions' com.olziedev.playerauctions.api.player.APlayer: a player who sells or buys.
package com.olziedev.playerauctions.api.player;

import java.util.UUID;

/** A player by uuid and name. */
public final class APlayer {
    private final UUID uuid;
    private final String name;

    public APlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() { return uuid; }
    public String getName() { return name; }
}
