/*
 * Lists BentoBox islands as directory towns ranked by Level-addon level, then member count, and
 * maps players to the island they belong to. towns, groupOf and memberships all name an island by
 * its own name or by its owner's name plus "'s island", so a player's group matches the town's
 * listed name. Access is gated by the config switch and installed(), and failures become empty
 * results or null. towns logs its failure once, until a later read succeeds.
 */
package com.brinevia.plugin;

import com.brinevia.core.TownSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;

import world.bentobox.bentobox.BentoBox;
import world.bentobox.bentobox.database.objects.Island;
import world.bentobox.level.Level;

/**
 * BentoBox islands as groups for the directory, with levels from BentoBox's Level addon when it is
 * installed.
 */
final class BentoBoxIslands implements TownSource {

    private final Logger log;

    /** Whether the config allows reading BentoBox. */
    private final boolean allowed;

    /**
     * Cleared after a successful towns call, so a new failure after recovery warns again.
     */
    private boolean warnedOnce;

    BentoBoxIslands(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /**
     * Whether BentoBox can be read here. Checked by plugin name first, so its class is only loaded on
     * a server that has the plugin.
     */
    static boolean installed() {
        if (Bukkit.getPluginManager().getPlugin("BentoBox") == null) return false;
        try {
            Class.forName("world.bentobox.bentobox.BentoBox");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    @Override
    public String noun() {
        return "island";
    }

    @Override
    public boolean isAvailable() {
        return allowed && installed();
    }

    @Override
    public List<TownSource.Town> towns(int limit) {
        List<TownSource.Town> out = new ArrayList<>();
        if (!isAvailable()) return out;
        try {
            BentoBox api = BentoBox.getInstance();
            // Copied so sorting never alters BentoBox's own collection.
            List<Island> islands = new ArrayList<>(api.getIslands().getIslands());
            // Levels are read once up front, so the comparator below stays consistent.
            Map<String, Long> levels = levels(api, islands);
            // Highest level first, then most members.
            Collections.sort(islands, new Comparator<Island>() {
                @Override public int compare(Island a, Island b) {
                    long la = level(levels, a), lb = level(levels, b);
                    // Descending, since lb is compared to la. For example, levels 120 and 45 put
                    // the 120 island first.
                    if (la != lb) return Long.compare(lb, la);
                    // Ties go to the island with more members; an unreadable member set counts as
                    // zero.
                    return Integer.compare(members(b), members(a));
                }
            });
            for (Island island : islands) {
                // Ownerless islands are skipped before this count, so they never use up the limit;
                // a limit of zero or less gives an empty list.
                if (out.size() >= limit) break;
                if (island != null && island.getOwner() != null) {
                    out.add(convert(api, island, levels));
                }
            }
            // A successful read re-arms the warning.
            warnedOnce = false;
            return out;
        } catch (Exception | LinkageError e) {
            if (!warnedOnce) {
                log.warning("BentoBox is installed but its island list couldn't be read (" + e
                        + "). The directory on your site will be empty until this is resolved.");
                warnedOnce = true;
            }
        }
        return out;
    }

    /**
     * Every island's level from the Level addon, by island id. Empty when the addon isn't there; an
     * island missing from the map couldn't be read.
     */
    private Map<String, Long> levels(BentoBox api, List<Island> islands) {
        Map<String, Long> out = new HashMap<>();
        final Level level;
        try {
            Optional<Level> addon = api.getAddonsManager().getAddonByName("Level");
            // Without the addon every island lacks a level, so the sort falls back to member count
            // alone.
            if (!addon.isPresent()) return out;
            level = addon.get();
        } catch (Exception | LinkageError e) {
            return out;
        }
        for (Island island : islands) {
            // Ownerless islands are never listed, and their level needs an owner to look up.
            if (island == null || island.getOwner() == null) continue;
            try {
                World world = island.getWorld();
                if (world == null) continue;
                // Looked up by world and owner, stored under the island id that level() and
                // convert read.
                out.put(island.getUniqueId(),
                        level.getManager().getIslandLevel(world, island.getOwner()));
            } catch (Exception | LinkageError e) {
                // One island's level not reading leaves just that level out.
            }
        }
        return out;
    }

    private static long level(Map<String, Long> levels, Island island) {
        // A null island also sorts last.
        Long found = island == null ? null : levels.get(island.getUniqueId());
        // An island without a read level sorts last.
        return found == null ? Long.MIN_VALUE : found;
    }

    private static int members(Island island) {
        try {
            // Any failure to read members counts as zero.
            return island.getMemberSet().size();
        } catch (Exception | LinkageError e) {
            return 0;
        }
    }

    private static TownSource.Town convert(BentoBox api, Island island, Map<String, Long> levels) {
        UUID ownerId = island.getOwner();
        String owner = null;
        try {
            owner = api.getPlayers().getName(ownerId);
            // An empty name is treated like no name.
            if (owner != null && owner.isEmpty()) owner = null;
        } catch (Exception | LinkageError ignored) {
            // The owner stays unnamed.
        }
        String name = null;
        try {
            name = island.getName();
        } catch (Exception | LinkageError e) {
            // Falls back to a name from the owner below.
        }
        // For example, an owner named "Kai" gives "Kai's island", and an owner with no readable
        // name gives "Island".
        if (name == null || name.trim().isEmpty()) name = owner == null ? "Island" : owner + "'s island";

        Long founded = null;
        try {
            // Only a positive date counts.
            long at = island.getCreatedDate();
            // Zero or a negative value means no founding date.
            if (at > 0) founded = at;
        } catch (Exception | LinkageError e) {
            // No founding date.
        }

        Long found = levels.get(island.getUniqueId());
        // Clamped into int range; null when no level was read.
        Integer level = found == null ? null : (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, found));

        // Besides name, owner, members, founded and level, the fields are left as -1 or null.
        return new TownSource.Town(name, owner, members(island), -1, null, null, founded, null, null, level);
    }

    @Override
    public String groupOf(UUID uuid, String name) {
        if (!isAvailable()) return null;
        try {
            // Only the islands this player is on are fetched.
            List<Island> islands = BentoBox.getInstance().getIslands().getIslands(uuid);
            if (islands == null || islands.isEmpty()) return null;
            // A player on several islands is counted under the first one.
            Island island = islands.get(0);
            String own = island.getName();
            if (own != null && !own.trim().isEmpty()) return own;
            // An unnamed island goes by the same name the list gives it.
            String owner = BentoBox.getInstance().getPlayers().getName(island.getOwner());
            // With neither an island name nor an owner name this gives null, where towns would
            // list the island as "Island".
            return owner == null ? null : owner + "'s island";
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    @Override
    public Map<UUID, String> memberships() {
        // Null when unavailable, which differs from an empty map that means no islands have
        // members.
        if (!isAvailable()) return null;
        Map<UUID, String> out = new HashMap<>();
        try {
            BentoBox api = BentoBox.getInstance();
            for (Island island : api.getIslands().getIslands()) {
                if (island == null || island.getOwner() == null) continue;
                // The same name the island is listed under.
                String name = island.getName();
                if (name == null || name.trim().isEmpty()) {
                    String owner = api.getPlayers().getName(island.getOwner());
                    name = owner == null ? null : owner + "'s island";
                }
                // An island without any usable name gives its members no group.
                if (name == null) continue;
                for (UUID member : island.getMemberSet()) {
                    // A player on several islands keeps the name of the last one iterated, whereas
                    // groupOf takes the first.
                    if (member != null) out.put(member, name);
                }
            }
            return out;
        } catch (Exception | LinkageError e) {
            // Any failure discards the partly built map.
            return null;
        }
    }
}
