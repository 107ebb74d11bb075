/*
 * Reads Towny's towns into TownSource.Town rows, ranked by resident count and capped at a limit,
 * and maps players to their town one at a time or all at once. installed() is also the presence
 * test for the nation source: the Towny plugin must be registered and TownyAPI must be loadable.
 * Public reads catch Exception and LinkageError and turn failures into an empty list or null.
 * warnedOnce persists between calls, so a broken town read warns once until a read succeeds.
 */
package com.brinevia.plugin;

import com.brinevia.core.Descriptions;
import com.brinevia.core.TownSource;
import com.palmergames.bukkit.towny.TownyAPI;
import com.palmergames.bukkit.towny.object.Nation;
import com.palmergames.bukkit.towny.object.Resident;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Towny's towns as a town source. Without Towny, or when its town list can't be read, this
 * returns an empty list.
 */
final class TownyTowns implements TownSource {

    private final Logger log;
    private final boolean allowed;
    /**
     * Not synchronized; set by a failed read and cleared by a successful one.
     */
    private boolean warnedOnce;

    TownyTowns(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /** True when the Towny plugin is loaded and its API classes are present. */
    static boolean installed() {
        // The plugin lookup comes first, so the class probe runs only when Towny is registered.
        if (Bukkit.getPluginManager().getPlugin("Towny") == null) return false;
        try {
            // A class that is missing or fails to link ends in the catch and gives false.
            Class.forName("com.palmergames.bukkit.towny.TownyAPI");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public String noun() {
        return "town";
    }

    public boolean isAvailable() {
        // Re-evaluated on every call, not cached.
        return allowed && installed();
    }

    public List<TownSource.Town> towns(int limit) {
        List<TownSource.Town> out = new ArrayList<>();
        if (!isAvailable()) return out;
        try {
            // Sorted as a copy, so the order of the returned collection is left unchanged.
            List<com.palmergames.bukkit.towny.object.Town> towns =
                    new ArrayList<>(TownyAPI.getInstance().getTowns());
            // Most residents first.
            Collections.sort(towns, new Comparator<com.palmergames.bukkit.towny.object.Town>() {
                public int compare(com.palmergames.bukkit.towny.object.Town a,
                                   com.palmergames.bukkit.towny.object.Town b) {
                    // Descending order: towns with 12, 3 and 7 residents come out as 12, 7, 3.
                    // Ties keep their copied order because Collections.sort is stable.
                    return Integer.compare(b.getNumResidents(), a.getNumResidents());
                }
            });
            for (com.palmergames.bukkit.towny.object.Town town : towns) {
                // Checked before each add, so a limit of 0 or less gives an empty list.
                if (out.size() >= limit) break;
                out.add(convert(town));
            }
            // A successful read re-arms the warning.
            warnedOnce = false;
            return out;
        } catch (Exception | LinkageError e) {
            // Warns once until a read succeeds again.
            if (!warnedOnce) {
                log.warning("Towny is installed but its town list couldn't be read (" + e
                        + "). The directory on your site will be empty until this is resolved.");
                warnedOnce = true;
            }
            // Returns the towns converted before the exception, if any.
            return out;
        }
    }

    /**
     * Mayor, nation and balance each have their own try and fall back to null. Board,
     * registration, name, counts and open state are read directly, so an exception there ends
     * towns through its catch.
     */
    private static TownSource.Town convert(com.palmergames.bukkit.towny.object.Town town) {
        String mayor = null;
        try {
            Resident m = town.getMayor();
            if (m != null) mayor = m.getName();
        } catch (Exception ignored) {}

        String nation = null;
        try {
            // getNation is only called for towns that report a nation.
            if (town.hasNation()) {
                Nation n = town.getNation();
                if (n != null) nation = n.getName();
            }
        } catch (Exception ignored) {}

        String board = Descriptions.clean(town.getBoard());
        // A registration time of 0 or less becomes null, meaning unknown.
        Long founded = town.getRegistered() > 0 ? Long.valueOf(town.getRegistered()) : null;
        Double balance = null;
        try {
            balance = Double.valueOf(town.getAccount().getHoldingBalance());
        } catch (Exception | LinkageError ignored) {}
        // Built without the trailing town count that the nation source passes.
        return new TownSource.Town(town.getName(), mayor, town.getNumResidents(),
                town.getTownBlocks().size(), nation, board,
                founded, Boolean.valueOf(town.isOpen()), balance);
    }

    /**
     * Returns null when there is no resident record, no town, Towny is unavailable, or the lookup
     * throws.
     */
    public String groupOf(UUID uuid, String name) {
        if (!isAvailable()) return null;
        try {
            Resident resident = TownyAPI.getInstance().getResident(uuid);
            if (resident == null || !resident.hasTown()) return null;
            com.palmergames.bukkit.towny.object.Town town = resident.getTownOrNull();
            return town == null ? null : town.getName();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Maps each resident's UUID to their town's name. It returns null rather than an empty map
     * when Towny is unavailable or a read fails. A UUID seen in two towns keeps the last one
     * iterated.
     */
    public Map<UUID, String> memberships() {
        Map<UUID, String> out = new HashMap<>();
        if (!isAvailable()) return null;
        try {
            for (com.palmergames.bukkit.towny.object.Town town : TownyAPI.getInstance().getTowns()) {
                for (Resident resident : town.getResidents()) {
                    if (resident != null && resident.getUUID() != null) out.put(resident.getUUID(), town.getName());
                }
            }
            return out;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
