// Stand-in for Factions' com.massivecraft.factions.FPlayer: a player and the faction they are in.
package com.massivecraft.factions;

/** A player; the id is their uuid as text. */
public final class FPlayer {
    private final String id;
    private final String name;
    private final Faction faction;

    public FPlayer(String id, String name, Faction faction) {
        this.id = id;
        this.name = name;
        this.faction = faction;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public Faction getFaction() { return faction; }
}
