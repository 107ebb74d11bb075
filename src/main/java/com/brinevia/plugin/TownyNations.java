/*
 * Reads Towny's nations into TownSource.Town rows, ranked by town count and then resident count
 * and capped at a limit, and says which nation a player belongs to, one player at a time or as a
 * whole map. Every Towny call sits inside a catch for Exception and LinkageError, so a missing or
 * mismatched Towny API gives an empty list or null instead of an exception. A method only does
 * work when the constructor's allowed flag is true and Towny is present, and both are checked
 * again on every call. warnedOnce carries over between calls to towns, so a broken read warns only
 * once until a later read succeeds.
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

/**
 * Towny's nations as a town source. Without Towny, or when its nation list can't be read, this
 * returns an empty list.
 */
final class TownyNations implements TownSource {

    private final Logger log;
    /**
     * Given by the caller; when false, every method behaves as if Towny were absent.
     */
    private final boolean allowed;
    /**
     * Not synchronized; set by the first failed read and cleared by any successful one.
     */
    private boolean warnedOnce;

    TownyNations(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /** True when the Towny plugin is loaded and its API classes are present. */
    static boolean installed() {
        // Uses the town source's detection, so both sources agree on whether Towny is present.
        return TownyTowns.installed();
    }

    public String noun() {
        return "nation";
    }

    public boolean isAvailable() {
        // Evaluated on each call rather than cached.
        return allowed && installed();
    }

    public List<TownSource.Town> towns(int limit) {
        List<TownSource.Town> out = new ArrayList<>();
        if (!isAvailable()) return out;
        try {
            // The returned collection is copied before sorting, so its own order is not changed.
            List<Nation> nations = new ArrayList<>(TownyAPI.getInstance().getNations());
            // Most towns first, then most residents.
            Collections.sort(nations, new Comparator<Nation>() {
                public int compare(Nation a, Nation b) {
                    // Comparing b to a gives descending order: with two 5-town nations of 9 and 4
                    // residents and a 3-town nation, the order is 5/9, 5/4, 3.
                    int towns = Integer.compare(b.getNumTowns(), a.getNumTowns());
                    return towns != 0 ? towns : Integer.compare(b.getNumResidents(), a.getNumResidents());
                }
            });
            for (Nation nation : nations) {
                // Checked before each add, so at most limit entries are returned, and none when
                // limit is 0 or negative.
                if (out.size() >= limit) break;
                if (nation == null) continue;
                out.add(convert(nation));
            }
            // A successful read re-arms the warning for the next failure.
            warnedOnce = false;
            return out;
        } catch (Exception | LinkageError e) {
            // Warns once until a read succeeds again.
            if (!warnedOnce) {
                log.warning("Towny is installed but its nation list couldn't be read (" + e
                        + "). The directory on your site will be empty until this is resolved.");
                warnedOnce = true;
            }
            // Returns whatever nations were converted before the exception, which may be some.
            return out;
        }
    }

    /**
     * Each optional field is read in its own try and falls back to null, so one failing getter
     * blanks just that field. Name, resident count and town count are read directly, so an
     * exception there reaches the catch in towns.
     */
    private static TownSource.Town convert(Nation nation) {
        String king = null;
        try {
            Resident k = nation.getKing();
            if (k != null) king = k.getName();
        } catch (Exception | LinkageError ignored) {}

        String capital = null;
        try {
            com.palmergames.bukkit.towny.object.Town c = nation.getCapital();
            if (c != null) capital = c.getName();
        } catch (Exception | LinkageError ignored) {}

        Long founded = null;
        try {
            long at = nation.getRegistered();
            // A registration time of 0 or less is treated as unknown and left null.
            if (at > 0) founded = Long.valueOf(at);
        } catch (Exception | LinkageError ignored) {}

        Double balance = null;
        try {
            balance = Double.valueOf(nation.getAccount().getHoldingBalance());
        } catch (Exception | LinkageError ignored) {}

        Boolean open = null;
        try {
            open = Boolean.valueOf(nation.isOpen());
        } catch (Exception | LinkageError ignored) {}

        // Passes the town count as a final argument that the town source does not pass.
        return new TownSource.Town(nation.getName(), king, nation.getNumResidents(), claims(nation),
                capital, Descriptions.clean(board(nation)),
                founded, open, balance, Integer.valueOf(nation.getNumTowns()));
    }

    private static int claims(Nation nation) {
        try {
            return nation.getTownBlocks().size();
        } catch (Exception | LinkageError e) {
            // -1 marks a claim count that couldn't be read, which is different from a nation with
            // 0 claims.
            return -1;
        }
    }

    private static String board(Nation nation) {
        try {
            return nation.getBoard();
        } catch (Exception | LinkageError e) {
            // On failure, null is passed on to Descriptions.clean.
            return null;
        }
    }

    /**
     * Looks the player up by UUID. Returns null when there is no resident record, no nation, Towny
     * is unavailable, or the lookup throws.
     */
    public String groupOf(UUID uuid, String name) {
        if (!isAvailable()) return null;
        try {
            Resident resident = TownyAPI.getInstance().getResident(uuid);
            if (resident == null || !resident.hasNation()) return null;
            Nation nation = resident.getNationOrNull();
            return nation == null ? null : nation.getName();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Maps each resident's UUID to their nation's name. It returns null, not an empty map, when
     * Towny is unavailable or the read fails. A UUID met twice keeps the later nation because put
     * overwrites.
     */
    public Map<UUID, String> memberships() {
        if (!isAvailable()) return null;
        Map<UUID, String> out = new HashMap<>();
        try {
            for (Nation nation : TownyAPI.getInstance().getNations()) {
                if (nation == null) continue;
                String name = nation.getName();
                for (Resident resident : nation.getResidents()) {
                    if (resident != null && resident.getUUID() != null) out.put(resident.getUUID(), name);
                }
            }
            return out;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
