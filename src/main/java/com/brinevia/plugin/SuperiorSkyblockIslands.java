/*
 * Lists SuperiorSkyblock2 islands as directory towns ranked by island level, then member count, and
 * maps players to the island they belong to. towns, groupOf and memberships all name an island by
 * its own name or by its owner's name plus "'s island", so a player's group matches the town's
 * listed name. Access is gated by the config switch and installed(), and failures become empty
 * results or null. towns logs its failure once, until a later read succeeds.
 */
package com.brinevia.plugin;

import com.bgsoftware.superiorskyblock.api.SuperiorSkyblockAPI;
import com.bgsoftware.superiorskyblock.api.island.Island;
import com.bgsoftware.superiorskyblock.api.wrappers.SuperiorPlayer;
import com.brinevia.core.Descriptions;
import com.brinevia.core.TownSource;

import java.math.BigDecimal;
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
 * SuperiorSkyblock2 islands as groups for the directory, with the level SuperiorSkyblock2 keeps
 * for each island.
 */
final class SuperiorSkyblockIslands implements TownSource {

    private final Logger log;

    /** Whether the config allows reading SuperiorSkyblock2. */
    private final boolean allowed;

    /**
     * Cleared after a successful towns call, so a new failure after recovery warns again.
     */
    private boolean warnedOnce;

    SuperiorSkyblockIslands(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /**
     * Whether SuperiorSkyblock2 can be read here. Checked by plugin name first, so its API class is
     * only loaded on a server that has the plugin.
     */
    static boolean installed() {
        if (Bukkit.getPluginManager().getPlugin("SuperiorSkyblock2") == null) return false;
        try {
            Class.forName("com.bgsoftware.superiorskyblock.api.SuperiorSkyblockAPI");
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
            // Copied so sorting never alters SuperiorSkyblock2's own list.
            List<Island> islands = new ArrayList<>(SuperiorSkyblockAPI.getGrid().getIslands());
            // Levels are read once up front, so the comparator below stays consistent.
            Map<Island, BigDecimal> levels = new HashMap<>();
            for (Island island : islands) {
                BigDecimal level = level(island);
                if (level != null) levels.put(island, level);
            }
            // Highest level first, then most members.
            Collections.sort(islands, new Comparator<Island>() {
                @Override public int compare(Island a, Island b) {
                    BigDecimal la = levels.get(a), lb = levels.get(b);
                    // An island without a read level sorts after every island with one.
                    if (la == null && lb != null) return 1;
                    if (la != null && lb == null) return -1;
                    // Descending, since lb is compared to la: levels 120 and 45 put the 120
                    // island first.
                    if (la != null && la.compareTo(lb) != 0) return lb.compareTo(la);
                    // Ties go to the island with more members; an unreadable member list counts as
                    // zero.
                    return Integer.compare(members(b), members(a));
                }
            });
            for (Island island : islands) {
                // Ownerless islands are skipped before this count, so they never use up the limit;
                // a limit of zero or less gives an empty list.
                if (out.size() >= limit) break;
                if (island != null && island.getOwner() != null) {
                    out.add(convert(island, levels.get(island)));
                }
            }
            // A successful read re-arms the warning.
            warnedOnce = false;
        } catch (Exception | LinkageError e) {
            if (!warnedOnce) {
                log.warning("SuperiorSkyblock2 is installed but its island list couldn't be read (" + e
                        + "). The directory on your site will be empty until this is resolved.");
                warnedOnce = true;
            }
        }
        return out;
    }

    /** The island's level, or null when it can't be read. */
    private static BigDecimal level(Island island) {
        try {
            return island == null ? null : island.getIslandLevel();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    private static int members(Island island) {
        try {
            // The owner counts as a member. Any failure to read members counts as zero.
            return island.getIslandMembers(true).size();
        } catch (Exception | LinkageError e) {
            return 0;
        }
    }

    /**
     * The island's own name, else its owner's name plus "'s island"; null when it has neither.
     */
    private static String name(Island island) {
        String own = island.getName();
        if (own != null && !own.trim().isEmpty()) return own;
        String owner = island.getOwner() == null ? null : island.getOwner().getName();
        // An empty owner name is treated like no name.
        return owner == null || owner.isEmpty() ? null : owner + "'s island";
    }

    private static TownSource.Town convert(Island island, BigDecimal found) {
        String owner = null;
        try {
            owner = island.getOwner().getName();
            if (owner != null && owner.isEmpty()) owner = null;
        } catch (Exception | LinkageError ignored) {
            // The owner stays unnamed.
        }
        String name = null;
        try {
            name = name(island);
        } catch (Exception | LinkageError e) {
            // Falls back to "Island" below.
        }
        // An island with neither its own name nor a readable owner name is listed as "Island".
        if (name == null) name = "Island";

        Long founded = null;
        try {
            // SuperiorSkyblock2 keeps the creation time in seconds; only a positive one counts.
            long at = island.getCreationTime();
            if (at > 0) founded = at * 1000L;
        } catch (Exception | LinkageError e) {
            // No founding date.
        }

        String board = null;
        try {
            board = Descriptions.clean(island.getDescription());
        } catch (Exception | LinkageError e) {
            // No description.
        }

        Boolean open = null;
        try {
            // A locked island lets only its members in.
            open = Boolean.valueOf(!island.isLocked());
        } catch (Exception | LinkageError e) {
            // Open state unknown.
        }

        // Clamped into int range, with any fraction dropped; null when no level was read.
        Integer level = found == null ? null
                : found.max(BigDecimal.valueOf(Integer.MIN_VALUE)).min(BigDecimal.valueOf(Integer.MAX_VALUE)).intValue();

        // Claims and nation don't apply to islands; balance isn't read.
        return new TownSource.Town(name, owner, members(island), -1, null, board, founded, open, null, level);
    }

    @Override
    public String groupOf(UUID uuid, String name) {
        if (!isAvailable()) return null;
        try {
            SuperiorPlayer player = SuperiorSkyblockAPI.getPlayer(uuid);
            Island island = player == null ? null : player.getIsland();
            // With neither an island name nor an owner name this gives null, where towns would
            // list the island as "Island".
            return island == null ? null : name(island);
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
            for (Island island : SuperiorSkyblockAPI.getGrid().getIslands()) {
                if (island == null || island.getOwner() == null) continue;
                // The same name the island is listed under; an island without any usable name
                // gives its members no group.
                String name = name(island);
                if (name == null) continue;
                for (SuperiorPlayer member : island.getIslandMembers(true)) {
                    // A player on several islands keeps the name of the last one iterated.
                    if (member != null && member.getUniqueId() != null) out.put(member.getUniqueId(), name);
                }
            }
            return out;
        } catch (Exception | LinkageError e) {
            // Any failure discards the partly built map.
            return null;
        }
    }
}
