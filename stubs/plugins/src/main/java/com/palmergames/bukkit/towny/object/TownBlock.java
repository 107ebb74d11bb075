// Stand-in for Towny's com.palmergames.bukkit.towny.object.TownBlock: one claimed chunk.
package com.palmergames.bukkit.towny.object;

/** A claimed chunk: world and chunk coordinates. */
public final class TownBlock {
    private final String world;
    private final int x;
    private final int z;

    public TownBlock(String world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }
}
