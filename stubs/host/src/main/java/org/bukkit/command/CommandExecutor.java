// Stand-in for the Bukkit API's org.bukkit.command.CommandExecutor: runs a plug-in's command.
package org.bukkit.command;

/** Handles a command; false shows its usage. */
@FunctionalInterface
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
