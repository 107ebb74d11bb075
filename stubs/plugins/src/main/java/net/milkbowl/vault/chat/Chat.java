// Stand-in for Vault's net.milkbowl.vault.chat.Chat: the chat (prefix) service a permission plug-in registers.
package net.milkbowl.vault.chat;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.OfflinePlayer;

/** The chat service, found through the services manager; it reads groups through a Permission. */
public abstract class Chat {
    protected final Permission perms;

    public Chat(Permission perms) {
        this.perms = perms;
    }

    public abstract String getPlayerPrefix(String world, OfflinePlayer player);
}
