// Stand-in for the Bukkit API's org.bukkit.command.CommandSender: whoever runs a command (an Adventure audience, as on Paper).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Server;

/** The console or a player. */
public interface CommandSender extends Audience {
    void sendMessage(String message);
    void sendMessage(String... messages);
    String getName();
    Server getServer();
    boolean hasPermission(String permission);
    boolean isPermissionSet(String permission);
    boolean isOp();
    void setOp(boolean op);
}
