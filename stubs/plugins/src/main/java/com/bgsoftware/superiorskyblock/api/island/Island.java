// Stand-in for SuperiorSkyblock2's com.bgsoftware.superiorskyblock.api.island.Island: an island with its owner, members and level.
package com.bgsoftware.superiorskyblock.api.island;

import com.bgsoftware.superiorskyblock.api.wrappers.SuperiorPlayer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** An island, owned by one player. */
public final class Island {
    private final String name;
    private final SuperiorPlayer owner;
    private final List<SuperiorPlayer> members;
    private final BigDecimal level;
    private final long created;
    private final String description;
    private final boolean locked;

    public Island(String name, SuperiorPlayer owner, List<SuperiorPlayer> members, BigDecimal level,
                  long created, String description, boolean locked) {
        this.name = name;
        this.owner = owner;
        this.members = members;
        this.level = level;
        this.created = created;
        this.description = description;
        this.locked = locked;
    }

    /** The name the owner gave it; empty when it has none. */
    public String getName() { return name; }

    public SuperiorPlayer getOwner() { return owner; }

    /** The members, with the owner first when asked for. */
    public List<SuperiorPlayer> getIslandMembers(boolean includeOwner) {
        List<SuperiorPlayer> out = new ArrayList<>();
        if (includeOwner && owner != null) out.add(owner);
        out.addAll(members);
        return out;
    }

    public BigDecimal getIslandLevel() { return level; }

    /** When the island was made, epoch seconds. */
    public long getCreationTime() { return created; }

    public String getDescription() { return description; }

    /** Whether only members may visit. */
    public boolean isLocked() { return locked; }
}
