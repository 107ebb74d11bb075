// Stand-in for SuperiorSkyblock2's com.bgsoftware.superiorskyblock.api.wrappers.SuperiorPlayer: a player as it knows them.
package com.bgsoftware.superiorskyblock.api.wrappers;

import com.bgsoftware.superiorskyblock.api.SuperiorSkyblockAPI;
import com.bgsoftware.superiorskyblock.api.island.Island;

import java.util.UUID;

/** A player, and the island they are a member of. */
public final class SuperiorPlayer {
    private final UUID uuid;
    private final String name;

    public SuperiorPlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUniqueId() { return uuid; }

    public String getName() { return name; }

    /** The island this player owns or is a member of, or null. */
    public Island getIsland() {
        for (Island island : SuperiorSkyblockAPI.getGrid().getIslands()) {
            if (island.getIslandMembers(true).contains(this)) return island;
        }
        return null;
    }
}
