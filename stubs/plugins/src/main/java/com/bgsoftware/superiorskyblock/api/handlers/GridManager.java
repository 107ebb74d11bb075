// Stand-in for SuperiorSkyblock2's com.bgsoftware.superiorskyblock.api.handlers.GridManager: every island.
package com.bgsoftware.superiorskyblock.api.handlers;

import com.bgsoftware.superiorskyblock.api.island.Island;
import com.brinevia.stubs.superiorskyblock.SuperiorSkyblockPlugin;

import java.util.List;

/** The islands of the enabled stand-in. */
public final class GridManager {

    public List<Island> getIslands() {
        return SuperiorSkyblockPlugin.islands();
    }
}
