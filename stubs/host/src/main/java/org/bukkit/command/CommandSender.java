// Stand-in for the Bukkit API's org.bukkit.command.CommandSender: whoever runs a command (an Adventure audience, as on Paper).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;


/** The console or a player. */
public interface CommandSender extends Audience {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
}
