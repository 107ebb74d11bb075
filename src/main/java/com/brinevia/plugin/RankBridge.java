/*
 * Reads a player's permission groups and chat prefix through Vault's Permission and Chat services.
 * Each lookup checks the operator switch and that Vault is present, and then fetches the service
 * provider again on every call, so a provider registered later is found. Group lookups need a
 * world name: an online player's own world, otherwise the first loaded world. One warning flag is
 * shared by the primary-group and group-list lookups. A successful primary lookup clears it.
 */
package com.brinevia.plugin;

import com.brinevia.core.RankStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Reads a player's permission groups and chat prefix through Vault, the
 * common surface that permission plugins register with.
 *
 * Vault's API used:
 * <ul>
 *   <li>RegisteredServiceProvider&lt;Permission&gt; — primary group and all groups.</li>
 *   <li>Permission#getPrimaryGroup(String world, OfflinePlayer) → rank</li>
 *   <li>RegisteredServiceProvider&lt;Chat&gt; — player prefix.</li>
 * </ul>
 */
final class RankBridge {
    private final Logger log;
    /** Throttles the Vault-threw warning to once. */
    private boolean warnedOnce = false;
    /** The same, for listing a player's groups. */
    private boolean warnedGroupsOnce = false;
    /** Nothing is read from Vault unless the operator allows reading ranks. */
    private final boolean allowed;

    RankBridge(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /** The Vault plugin is present. */
    static boolean isAvailable() {
        // Checks only that Vault is registered. Whether it has a Permission or Chat provider is
        // checked in each lookup.
        return Bukkit.getPluginManager().getPlugin("Vault") != null;
    }

    /**
     * The player's primary permission group ("Administrator", "member", ...),
     * or null when none resolves.
     *
     * {@code getPrimaryGroup} reflects whichever group the backing
     * permissions plugin treats as primary.
     */
    String primaryGroupFor(OfflinePlayer player) {
        if (!allowed || !isAvailable()) return null;
        try {
            RegisteredServiceProvider<Permission> rsp =
                    Bukkit.getServicesManager().getRegistration(Permission.class);
            // getRegistration returns null when no plugin has registered a provider for that
            // service.
            if (rsp == null) return null;
            Permission perm = rsp.getProvider();
            if (perm == null) return null;
            String group = perm.getPrimaryGroup(worldName(player), player);
            // The flag is cleared even when the group comes back blank, because the provider did
            // answer.
            warnedOnce = false;
            return blankToNull(group);
        } catch (RuntimeException e) {
            // Vault is installed but its provider didn't answer. Warn once
            // and back off rather than throw.
            if (!warnedOnce) {
                log.warning("Vault couldn't answer a rank lookup — player ranks"
                        + " won't push until this is resolved: " + e);
                warnedOnce = true;
            }
            return null;
        }
    }

    /**
     * All the groups the player belongs to, primary first — Vault's
     * {@code getPlayerGroups}. The primary is guaranteed to be among them even
     * if the provider leaves it out of the array. Empty when nothing resolves.
     */
    List<String> groupsFor(OfflinePlayer player) {
        if (!allowed || !isAvailable()) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        // The primary group goes first, so it heads the list even when the provider lists groups
        // in another order.
        String primary = primaryGroupFor(player);
        if (primary != null) out.add(primary);
        try {
            RegisteredServiceProvider<Permission> rsp =
                    Bukkit.getServicesManager().getRegistration(Permission.class);
            if (rsp == null) return out;
            Permission perm = rsp.getProvider();
            if (perm == null) return out;
            String[] groups = perm.getPlayerGroups(worldName(player), player);
            if (groups == null) return out;
            for (String g : groups) {
                String name = blankToNull(g);
                // Duplicates are dropped ignoring case, and blanks are dropped. For example,
                // primary "Admin" with groups {"admin", "vip", " "} gives [Admin, vip].
                if (name != null && !containsIgnoreCase(out, name)) out.add(name);
            }
        } catch (RuntimeException e) {
            if (!warnedGroupsOnce) {
                log.warning("Vault couldn't list a player's groups — only their primary"
                        + " rank will push until this is resolved: " + e);
                warnedGroupsOnce = true;
            }
        }
        return out;
    }

    private static boolean containsIgnoreCase(List<String> haystack, String needle) {
        // A linear scan, which keeps the list's order. Group lists are short.
        for (String s : haystack) if (s.equalsIgnoreCase(needle)) return true;
        return false;
    }

    /**
     * The player's own chat prefix through Vault's Chat service. Null when
     * Vault is absent or the provider is silent.
     */
    RankStyle styleFor(OfflinePlayer player) {
        if (!allowed || !isAvailable()) return null;
        try {
            RegisteredServiceProvider<Chat> rsp =
                    Bukkit.getServicesManager().getRegistration(Chat.class);
            if (rsp == null) return null;
            Chat chat = rsp.getProvider();
            if (chat == null) return null;
            // A blank or missing prefix becomes null before it is passed to RankStyle.
            return RankStyle.of(blankToNull(chat.getPlayerPrefix(worldName(player), player)), null);
        } catch (RuntimeException e) {
            return null;   // primaryGroupFor already warns once
        }
    }

    private static String worldName(OfflinePlayer player) {
        // Online players carry their world; offline lookups fall back to the
        // first loaded world.
        if (player instanceof Player online) return online.getWorld().getName();
        // With no world loaded, the literal name "world" is used.
        return Bukkit.getWorlds().isEmpty() ? "world" : Bukkit.getWorlds().get(0).getName();
    }

    private static String blankToNull(String s) {
        if (s == null) return null;
        // Trims before the empty check, so a prefix of spaces alone counts as missing.
        s = s.trim();
        return s.isEmpty() ? null : s;
    }
}
