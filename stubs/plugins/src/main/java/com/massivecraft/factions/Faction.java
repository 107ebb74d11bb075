// Stand-in for Factions' com.massivecraft.factions.Faction: a faction with its members, land and power.
package com.massivecraft.factions;

import java.util.LinkedHashSet;
import java.util.Set;

/** A faction; the special ones (Wilderness, SafeZone, WarZone) are not normal. */
public final class Faction {
    private final String tag;
    private final boolean normal;
    private final String adminId;
    private final Set<FPlayer> members = new LinkedHashSet<>();
    private final String description;
    private final long founded;
    private final boolean open;
    private final int land;
    private final double power;

    public Faction(String tag, boolean normal, String adminId, String description, long founded,
                   boolean open, int land, double power) {
        this.tag = tag;
        this.normal = normal;
        this.adminId = adminId;
        this.description = description;
        this.founded = founded;
        this.open = open;
        this.land = land;
        this.power = power;
    }

    public String getTag() { return tag; }

    public boolean isNormal() { return normal; }

    public Set<FPlayer> getFPlayers() { return members; }

    public int getSize() { return members.size(); }

    /** The member who leads the faction, or null. */
    public FPlayer getFPlayerAdmin() {
        for (FPlayer member : members) {
            if (member.getId().equals(adminId)) return member;
        }
        return null;
    }

    public String getDescription() { return description; }

    /** When the faction was founded, epoch millis. */
    public long getFoundedDate() { return founded; }

    public boolean getOpen() { return open; }

    /** Claimed chunks. */
    public int getLandRounded() { return land; }

    public double getPower() { return power; }
}
