// Stand-in for FactionsUUID's dev.kitteh.factions.FPlayer: a player and the faction they are in.
package dev.kitteh.factions;

import java.util.UUID;

/** A player in a faction. */
public final class FPlayer {
    private final UUID uuid;
    private final String name;
    private final Faction faction;

    public FPlayer(UUID uuid, String name, Faction faction) {
        this.uuid = uuid;
        this.name = name;
        this.faction = faction;
    }

    public UUID uniqueId() { return uuid; }

    public String name() { return name; }

    public Faction faction() { return faction; }
}
