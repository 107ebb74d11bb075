// Stand-in for SuperiorSkyblock2's com.bgsoftware.superiorskyblock.api.SuperiorSkyblockAPI: the way in to its islands and players.
package com.bgsoftware.superiorskyblock.api;

import com.bgsoftware.superiorskyblock.api.handlers.GridManager;
import com.bgsoftware.superiorskyblock.api.island.Island;
import com.bgsoftware.superiorskyblock.api.wrappers.SuperiorPlayer;

import java.util.UUID;

/** Reads what the enabled SuperiorSkyblock2 stand-in loaded. */
public final class SuperiorSkyblockAPI {

    private static final GridManager GRID = new GridManager();

    private SuperiorSkyblockAPI() { }

    public static GridManager getGrid() {
        return GRID;
    }

    /** The player with this uuid; one on no island has no name and no island. */
    public static SuperiorPlayer getPlayer(UUID uuid) {
        for (Island island : GRID.getIslands()) {
            for (SuperiorPlayer member : island.getIslandMembers(true)) {
                if (member.getUniqueId().equals(uuid)) return member;
            }
        }
        return new SuperiorPlayer(uuid, null);
    }
}
