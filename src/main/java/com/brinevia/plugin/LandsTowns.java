/*
 * Exposes the lands of the Lands plugin as a TownSource. towns() copies the land list, sorts it by
 * member count and converts each land into a Town, while groupOf() and memberships() map players
 * to land names. Every public entry point first checks isAvailable(), which needs both the config
 * flag and a loaded Lands plugin whose API class resolves. The LandsIntegration handle is fetched
 * on first use and reused afterwards. Failures from the Lands API give an empty list or null
 * instead of propagating, and towns() logs at most one warning for each run of consecutive
 * failures.
 */
package com.brinevia.plugin;

import com.brinevia.core.TownSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import me.angeschossen.lands.api.LandsIntegration;
import me.angeschossen.lands.api.land.Land;
import me.angeschossen.lands.api.nation.Nation;
import me.angeschossen.lands.api.player.LandPlayer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Pulls the land list from Lands <i>in place</i>, through its public API.
 *
 * <p>Two details about the Lands API:
 * <ul>
 *   <li>The plugin is {@code Lands}, but the API class is {@code LandsIntegration}.</li>
 *   <li>The obtainer is an instance, not a static: {@code LandsIntegration.of(plugin)}.</li>
 * </ul>
 *
 * <p>Every touching call sits in one {@code catch (Exception | LinkageError)}; an
 * error here must not break the rest of the sync.
 */
final class LandsTowns implements TownSource {

    private final Plugin plugin;
    private final Logger log;
    /**
     * Config switch. When it is false, isAvailable() is false and every query returns empty or
     * null without touching Lands.
     */
    private final boolean allowed;

    private LandsIntegration api;   // lazily obtained
    /**
     * Set after towns() logs a read failure and cleared by the next successful read, so a lasting
     * failure is logged once rather than on every sync.
     */
    private boolean warnedOnce;

    LandsTowns(Plugin plugin, Logger log, boolean allowed) {
        this.plugin = plugin;
        this.log = log;
        this.allowed = allowed;
    }

    static boolean installed() {
        // The plugin check comes first, so the class lookup only runs when Lands is loaded. A
        // missing or incompatible API class then returns false instead of throwing.
        if (Bukkit.getPluginManager().getPlugin("Lands") == null) return false;
        try {
            Class.forName("me.angeschossen.lands.api.LandsIntegration");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    @Override public String noun() { return "land"; }

    @Override public boolean isAvailable() { return allowed && installed(); }

    /** Obtained on first use rather than in the constructor. */
    private LandsIntegration api() {
        // Not synchronized, so concurrent first calls may each obtain a handle; later calls reuse
        // whichever one was stored.
        if (api == null) api = LandsIntegration.of(plugin);
        return api;
    }

    @Override
    public List<Town> towns(int limit) {
        List<Town> out = new ArrayList<>();
        if (!isAvailable()) return out;
        try {
            List<Land> snapshot = new ArrayList<>(api().getLands()); // a copy — safe to sort
            Collections.sort(snapshot, new Comparator<Land>() {
                @Override public int compare(Land a, Land b) {
                    // The arguments are reversed to sort in descending order: member counts 5, 12
                    // and 3 come out as 12, 5, 3.
                    return Integer.compare(b.getMembersAmount(), a.getMembersAmount());
                }
            });
            for (Land land : snapshot) {
                // Stops after limit lands. A limit of zero or less returns an empty list even when
                // lands exist.
                if (out.size() >= limit) break;
                out.add(convert(land));
            }
            warnedOnce = false;
        } catch (Exception | LinkageError e) {
            if (!warnedOnce) {
                log.warning("Lands is installed but its land list couldn't be read ("
                        + e + "). The directory on your site will be empty until this is resolved.");
                warnedOnce = true;
            }
        }
        return out;
    }

    private static Town convert(Land land) {
        // Each optional field is read in its own try, so one failing getter leaves only that field
        // null and the rest of the land is kept.
        String owner = null;
        try {
            UUID id = land.getOwnerUID();
            if (id != null) {
                OfflinePlayer player = Bukkit.getOfflinePlayer(id);
                owner = player == null ? null : player.getName();
            }
        } catch (Exception ignored) { }

        String nation = null;
        try {
            Nation own = land.getNation();   // null for lands that aren't in a nation
            if (own != null) nation = own.getName();
        } catch (Exception | LinkageError ignored) { }

        Long founded = null;
        try {
            long at = land.getCreationTime();
            // A creation time of zero or below stays null rather than being passed on as a date.
            if (at > 0) founded = at;
        } catch (Exception | LinkageError ignored) { }

        // Name, member count and chunk count are read outside any try. A failure in one of them
        // propagates to the catch in towns() and ends the whole read.
        return new Town(
            land.getName(),
            owner,
            land.getMembersAmount(),
            land.getChunksAmount(),
            nation,
            null,                // no home location
            founded,
            null,                // open/closed not provided
            null
        );
    }

    @Override
    public String groupOf(UUID uuid, String name) {
        if (!isAvailable()) return null;
        try {
            LandPlayer player = api().getLandPlayer(uuid);
            if (player == null) return null;
            // Only the land the player owns is reported. A player who is just a member of someone
            // else's land gives null.
            Land land = player.getOwningLand();
            return land == null ? null : land.getName();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    @Override
    public Map<UUID, String> memberships() {
        Map<UUID, String> out = new HashMap<>();
        // Returning null rather than an empty map tells the caller that membership couldn't be
        // read, not that nobody belongs to a land.
        if (!isAvailable()) return null;   // broken, not unaffiliated
        try {
            for (Land land : api().getLands()) {
                for (UUID member : land.getTrustedPlayers()) {
                    // A player trusted in several lands keeps whichever land the iteration reaches
                    // last.
                    if (member != null) out.put(member, land.getName());
                }
            }
            return out;
        } catch (Exception | LinkageError e) {
            return null;   // same reason: claiming "unaffiliated" would be a lie
        }
    }
}
