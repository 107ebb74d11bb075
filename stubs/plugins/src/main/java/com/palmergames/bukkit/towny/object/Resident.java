// Stand-in for Towny's com.palmergames.bukkit.towny.object.Resident: a player as Towny knows them.
package com.palmergames.bukkit.towny.object;

import java.util.UUID;

/** A player, with the town that lists them (set when the town is made). */
public final class Resident {
    private final String name;
    private final UUID uuid;
    Town town;

    public Resident(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() { return name; }

    public UUID getUUID() { return uuid; }

    public boolean hasTown() { return town != null; }

    public Town getTownOrNull() { return town; }

    public boolean hasNation() { return town != null && town.hasNation(); }

    public Nation getNationOrNull() { return town == null ? null : town.getNation(); }
}
