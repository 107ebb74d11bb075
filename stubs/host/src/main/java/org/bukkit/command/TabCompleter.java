// Stand-in for the Bukkit API's org.bukkit.command.TabCompleter: completes a command's arguments.
package org.bukkit.command;

import java.util.List;

/** Offers completions for a command. */
@FunctionalInterface
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
