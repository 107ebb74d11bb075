/*
 * Adapts the Factions plugin's com.massivecraft.factions API to TownSource. towns lists normal
 * factions by power, then by size, and converts each one into a Town. groupOf and memberships map
 * players to faction tags. Every public call first checks isAvailable, so the Factions API is
 * touched only when the config allows it and the plugin's classes load. A failure in a call
 * becomes an empty list or null, and warnedOnce limits the towns warning to one per run of
 * failures.
 */
package com.brinevia.plugin;

import com.brinevia.core.Descriptions;
import com.brinevia.core.TownSource;
import com.massivecraft.factions.FPlayer;
import com.massivecraft.factions.FPlayers;
import com.massivecraft.factions.Faction;
import com.massivecraft.factions.Factions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Reads towns from Factions. Optional at runtime like every other dependency.
 */
final class FactionsTowns implements TownSource {
    private final Logger log;
    private final boolean allowed;
    /**
     * Has the failure been reported since the last success? Cleared on success so a server
     * that breaks, recovers, and breaks again reports each incident, not just the first.
     */
    private boolean warnedOnce;

    FactionsTowns(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /**
     * Is a Factions plugin present AND its API on the classpath? The plugin can be present
     * while its {@code com.massivecraft.factions} classes don't load.
     */
    static boolean installed() {
        // The plugin lookup alone can pass while the API classes fail to link, so Class.forName
        // confirms the classes load before this returns true.
        if (Bukkit.getPluginManager().getPlugin("Factions") == null) return false;
        try {
            Class.forName("com.massivecraft.factions.Factions");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    @Override
    public String noun() {
        return "faction";
    }

    @Override
    public boolean isAvailable() {
        // Checked on every call rather than cached, so the result follows the plugin being loaded
        // or removed while the server runs.
        return allowed && installed();
    }

    @Override
    public List<Town> towns(int limit) {
        List<Town> out = new ArrayList<>();
        if (!isAvailable()) return out;
        try {
            // Copied into a new list so that sorting never reorders the collection Factions
            // returns.
            List<Faction> all = new ArrayList<>(Factions.getInstance().getAllFactions());
            all.sort(new Comparator<Faction>() {
                @Override
                public int compare(Faction a, Faction b) {
                    // The operands are swapped so the sort runs descending. Comparing a faction of
                    // power 12 (a) with one of 30 (b) gives 30.compareTo(12), which is positive,
                    // so the power-30 faction sorts first.
                    Integer pb = power(b), pa = power(a); // descending: highest first
                    if (pb != null && pa != null && !pb.equals(pa)) {
                        return pb.compareTo(pa);
                    }
                    // Power unknown, or ties, fall back on size.
                    return Integer.compare(b.getSize(), a.getSize());
                }
            });
            for (Faction f : all) {
                // The limit counts only factions added, not the special ones skipped. A limit of
                // zero or less gives an empty list.
                if (out.size() >= limit) break;
                if (!f.isNormal()) continue; // skip Wilderness, Safezone, Warzone
                out.add(convert(f));
            }
            // If the sort or convert throws partway, this reset is skipped, but the factions
            // already added stay in out and are still returned.
            warnedOnce = false; // a later failure is news again
        } catch (Exception | LinkageError e) {
            // Exception/LinkageError rather than Throwable: that's what keeps JVM failures like
            // OutOfMemoryError from being swallowed into a friendly warning.
            if (!warnedOnce) {
                log.warning("Factions is installed but its faction list couldn't be read (" + e
                        + "). The directory on your site will be empty until this is resolved.");
                warnedOnce = true;
            }
        }
        return out;
    }

    private static Town convert(Faction f) {
        String ownerName = null;
        try {
            FPlayer owner = f.getFPlayerAdmin();
            if (owner != null) ownerName = owner.getName();
        } catch (Exception ignored) {
            // no readable admin; leave it null
        }
        // Read on its own so a failure only loses the date, not the faction.
        long foundedAt = 0; // 0 = unknown
        try {
            // A zero or negative value counts as unknown and reaches Town as null.
            foundedAt = f.getFoundedDate();
        } catch (Exception | LinkageError ignored) {
            // no founding date available
        }
        // Tag, size, land, description and open are read outside any try here. A failure in one of
        // them ends the whole towns listing at that faction.
        return new Town(f.getTag(), ownerName, f.getSize(), f.getLandRounded(),
                null,
                Descriptions.clean(f.getDescription()),
                foundedAt > 0 ? foundedAt : null,
                f.getOpen(),
                null,
                power(f));
    }

    /** Faction power rounded, or null when it can't be read. */
    private static Integer power(Faction f) {
        try {
            // Rounded half up, so a power of 12.5 becomes 13. Null makes the comparator fall back
            // on size.
            return (int) Math.round(f.getPower());
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** The tag of the normal faction this player belongs to, or null. */
    @Override
    public String groupOf(UUID uuid, String name) {
        if (!isAvailable()) return null;
        try {
            // The UUID is resolved through Bukkit's offline player, so players who are not online
            // can also be looked up.
            FPlayer fp = FPlayers.getInstance().getByOfflinePlayer(Bukkit.getOfflinePlayer(uuid));
            if (fp == null) return null;
            Faction f = fp.getFaction();
            return f != null && f.isNormal() ? f.getTag() : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** Every member's UUID mapped to its faction tag, or null when it can't be read. */
    @Override
    public Map<UUID, String> memberships() {
        Map<UUID, String> out = new HashMap<>();
        // Returning null rather than an empty map lets callers tell "source off or unreadable"
        // apart from "no members".
        if (!isAvailable()) return null;
        try {
            for (Faction f : Factions.getInstance().getAllFactions()) {
                if (!f.isNormal()) continue;
                for (FPlayer m : f.getFPlayers()) {
                    // Skip a bad member rather than losing the whole map.
                    if (m == null) continue;
                    try {
                        // A player listed under two factions keeps the tag of the faction visited
                        // last, because put overwrites the earlier entry.
                        out.put(UUID.fromString(m.getId()), f.getTag());
                    } catch (IllegalArgumentException bad) {
                        // id is not a UUID; skip this member
                    }
                }
            }
            return out;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
