// Stand-in for Lands' me.angeschossen.lands.api.land.Land: a land with its owner, trusted players and chunks.
package me.angeschossen.lands.api.land;

import java.util.Collection;
import java.util.UUID;

import me.angeschossen.lands.api.nation.Nation;

/** A land; its trusted players include the owner. */
public final class Land {
    private final String name;
    private final UUID owner;
    private final Collection<UUID> trusted;
    private final Nation nation;
    private final long created;
    private final int chunks;

    public Land(String name, UUID owner, Collection<UUID> trusted, Nation nation, long created, int chunks) {
        this.name = name;
        this.owner = owner;
        this.trusted = trusted;
        this.nation = nation;
        this.created = created;
        this.chunks = chunks;
    }

    public String getName() { return name; }

    public UUID getOwnerUID() { return owner; }

    public Collection<UUID> getTrustedPlayers() { return trusted; }

    public int getMembersAmount() { return trusted.size(); }

    /** The nation this land is in, or null. */
    public Nation getNation() { return nation; }

    /** When the land was made, epoch millis. */
    public long getCreationTime() { return created; }

    public int getChunksAmount() { return chunks; }
}
