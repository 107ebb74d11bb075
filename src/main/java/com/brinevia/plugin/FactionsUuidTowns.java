/*
 * Does the same TownSource job as FactionsTowns, but against FactionsUUID's dev.kitteh.factions
 * API. towns sorts normal factions by power, then by size, and converts each one. groupOf and
 * memberships map players to faction tags. Every call re-checks the config flag and that the
 * plugin's classes load. A failure becomes an empty list or null, with warnedOnce limiting the
 * towns warning to one per run of failures.
 */
package com.brinevia.plugin;

import com.brinevia.core.Descriptions;
import com.brinevia.core.TownSource;

import dev.kitteh.factions.FPlayer;
import dev.kitteh.factions.FPlayers;
import dev.kitteh.factions.Faction;
import dev.kitteh.factions.Factions;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Reads towns from FactionsUUID ({@code dev.kitteh.factions}). Optional at runtime like every
 * other dependency.
 */
final class FactionsUuidTowns implements TownSource {
    private final Logger log;
    private final boolean allowed;
    /**
     * Has the failure been reported since the last success? Cleared on success so a server
     * that breaks, recovers, and breaks again reports each incident, not just the first.
     */
    private boolean warnedOnce;

    FactionsUuidTowns(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /**
     * Is a FactionsUUID plugin present AND its API on the classpath? The plugin can be present
     * while its {@code dev.kitteh.factions} classes don't load.
     */
    static boolean installed() {
        // The plugin can be found while its classes fail to link, so both checks must pass before
        // isAvailable reports true.
        if (Bukkit.getPluginManager().getPlugin("FactionsUUID") == null) return false;
        try {
            Class.forName("dev.kitteh.factions.Factions");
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
        return allowed && installed();
    }

    @Override
    public List<Town> towns(int limit) {
        List<Town> out = new ArrayList<>();
        if (!isAvailable()) return out;
        try {
            // The copy lets the sort run without reordering the collection FactionsUUID returns.
            List<Faction> all = new ArrayList<>(Factions.factions().all());
            all.sort(new Comparator<Faction>() {
                @Override
                public int compare(Faction a, Faction b) {
                    // The operands are swapped for a descending sort: for a at power 5 and b at
                    // power 9, the result is 9.compareTo(5), which is positive, so b comes first.
                    // Equal or unreadable powers fall through to size, largest first.
                    Integer pb = power(b), pa = power(a); // descending: highest first
                    if (pb != null && pa != null && !pb.equals(pa)) {
                        return pb.compareTo(pa);
                    }
                    // Power unknown, or ties, fall back on size.
                    return Integer.compare(b.size(), a.size());
                }
            });
            for (Faction f : all) {
                // Only factions actually added count toward the limit, and a limit of zero or less
                // returns an empty list.
                if (out.size() >= limit) break;
                if (!f.isNormal()) continue; // skip Wilderness, Safezone, Warzone
                out.add(convert(f));
            }
            // Reached only after the full loop. A throw earlier keeps the partial list and may log
            // once.
            warnedOnce = false; // a later failure is news again
        } catch (Exception | LinkageError e) {
            // Exception/LinkageError rather than Throwable: that's what keeps JVM failures like
            // OutOfMemoryError from being swallowed into a friendly warning.
            if (!warnedOnce) {
                log.warning("FactionsUUID is installed but its faction list couldn't be read ("
                        + e + "). The directory on your site will be empty until this is resolved.");
                warnedOnce = true;
            }
        }
        return out;
    }

    private static Town convert(Faction f) {
        String ownerName = null;
        try {
            FPlayer owner = f.admin();
            if (owner != null) ownerName = owner.name();
        } catch (Exception ignored) {
            // no readable admin; leave it null
        }
        // There is no zero sentinel here, unlike FactionsTowns. A missing founded instant, or a
        // failure reading it, leaves null, which goes to Town unchanged.
        Long foundedAt = null; // null = unknown
        try {
            Instant founded = f.founded();
            if (founded != null) foundedAt = founded.toEpochMilli();
        } catch (Exception | LinkageError ignored) {}
        // claimCount fills the land position. Tag, size, description and open are read outside any
        // try, so a failure in one ends the listing.
        return new Town(f.tag(), ownerName, f.size(), f.claimCount(),
                null,
                Descriptions.clean(f.description()),
                foundedAt,
                f.open(),
                null,
                power(f));
    }

    /** Faction power rounded, or null when it can't be read. */
    private static Integer power(Faction f) {
        try {
            // powerExact is rounded half up, so 7.5 becomes 8. Any failure yields null.
            return (int) Math.round(f.powerExact());
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** The tag of the normal faction this player belongs to, or null. */
    @Override
    public String groupOf(UUID uuid, String name) {
        if (!isAvailable()) return null;
        try {
            // Looks the player up directly by UUID, without going through Bukkit's offline player.
            FPlayer fp = FPlayers.fPlayers().get(uuid);
            if (fp == null) return null;
            Faction f = fp.faction();
            return f != null && f.isNormal() ? f.tag() : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /** Every member's UUID mapped to its faction tag, or null when it can't be read. */
    @Override
    public Map<UUID, String> memberships() {
        Map<UUID, String> out = new HashMap<>();
        // Null, unlike towns' empty list, tells callers the source is off rather than empty.
        if (!isAvailable()) return null;
        try {
            for (Faction f : Factions.factions().all()) {
                if (!f.isNormal()) continue;
                for (FPlayer m : f.members()) {
                    // Members without a UUID are skipped one by one, so a single bad entry doesn't
                    // cost the whole map.
                    if (m == null || m.uniqueId() == null) continue;
                    // If a UUID appears under two factions, the faction visited last wins.
                    out.put(m.uniqueId(), f.tag());
                }
            }
            return out;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
