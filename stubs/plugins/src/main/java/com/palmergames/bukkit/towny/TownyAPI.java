// Stand-in for Towny's com.palmergames.bukkit.towny.TownyAPI: the towns, nations and residents Towny holds.
package com.palmergames.bukkit.towny;

import com.brinevia.stubs.towny.TownyPlugin;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;
import com.palmergames.bukkit.towny.object.Town;

import java.util.List;
import java.util.UUID;

/** Reads what the enabled Towny stand-in loaded. */
public final class TownyAPI {

    private static final TownyAPI INSTANCE = new TownyAPI();

    private TownyAPI() { }

    public static TownyAPI getInstance() {
        return INSTANCE;
    }

    public List<Town> getTowns() {
        return TownyPlugin.loaded().towns();
    }

    public List<Nation> getNations() {
        return TownyPlugin.loaded().nations();
    }

    /** The resident with this uuid, or null when Towny doesn't know the player. */
    public Resident getResident(UUID uuid) {
        for (Resident resident : TownyPlugin.loaded().residents()) {
            if (resident.getUUID().equals(uuid)) return resident;
        }
        return null;
    }
}
