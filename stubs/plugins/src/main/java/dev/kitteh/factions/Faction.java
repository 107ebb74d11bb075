// Stand-in for FactionsUUID's dev.kitteh.factions.Faction: a faction with its members, claims and power.
package dev.kitteh.factions;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A faction; the special ones (Wilderness, SafeZone, WarZone) are not normal. */
public final class Faction {
    private final String tag;
    private final boolean normal;
    private final UUID admin;
    private final List<FPlayer> members = new ArrayList<>();
    private final String description;
    private final Instant founded;
    private final boolean open;
    private final int claims;
    private final double power;

    public Faction(String tag, boolean normal, UUID admin, String description, Instant founded,
                   boolean open, int claims, double power) {
        this.tag = tag;
        this.normal = normal;
        this.admin = admin;
        this.description = description;
        this.founded = founded;
        this.open = open;
        this.claims = claims;
        this.power = power;
    }

    public String tag() { return tag; }

    public boolean isNormal() { return normal; }

    public List<FPlayer> members() { return members; }

    public int size() { return members.size(); }

    /** The member who leads the faction, or null. */
    public FPlayer admin() {
        for (FPlayer member : members) {
            if (member.uniqueId().equals(admin)) return member;
        }
        return null;
    }

    public String description() { return description; }

    /** When the faction was founded, or null when unknown. */
    public Instant founded() { return founded; }

    public boolean open() { return open; }

    /** Claimed chunks. */
    public int claimCount() { return claims; }

    public double powerExact() { return power; }
}
