// Stand-in for the Bukkit API's org.bukkit.command.PluginCommand: a command a plug-in declares in plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command run by its plug-in's executor. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException here, but this stub messages the sender and returns true.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return true;
        }
        if (!testPermission(sender)) return true;
        CommandExecutor run = executor != null ? executor : owner;
        // Exceptions from the executor propagate unwrapped here, not as a CommandException.
        boolean handled = run.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return handled;
    }
}
