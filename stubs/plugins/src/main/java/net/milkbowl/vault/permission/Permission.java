// Stand-in for Vault's net.milkbowl.vault.permission.Permission: the permission service a permission plug-in registers.
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;

/** The permission service, found through the services manager. A null world means every world. */
public abstract class Permission {
    public abstract boolean playerHas(String world, OfflinePlayer player, String permission);

    public abstract String getPrimaryGroup(String world, OfflinePlayer player);

    public abstract String[] getPlayerGroups(String world, OfflinePlayer player);
}
