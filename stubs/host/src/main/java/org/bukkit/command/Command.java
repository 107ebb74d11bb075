// Stand-in for the Bukkit API's org.bukkit.command.Command: a command the server knows.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A named command with its aliases, usage and permission. */
public abstract class Command {
    private final String name;
    private String description = "";
    private String usage;
    private String permission;
    private String permissionMessage;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    /** Runs the command; false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() { return name; }
    public String getLabel() { return name; }
    public String getDescription() { return description; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage == null ? "/" + name : usage; return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public String getPermissionMessage() { return permissionMessage; }
    public Command setPermissionMessage(String message) { this.permissionMessage = message; return this; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }

    /** Whether the sender may run it; tells them when not. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        target.sendMessage(permissionMessage != null ? permissionMessage
            : "\u00a7cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }
}
