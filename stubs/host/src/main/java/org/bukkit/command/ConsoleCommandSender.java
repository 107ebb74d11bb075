// Stand-in for the Bukkit API's org.bukkit.command.ConsoleCommandSender: the server console.
package org.bukkit.command;

/** The console, which holds every permission. */
public interface ConsoleCommandSender extends CommandSender {
}
