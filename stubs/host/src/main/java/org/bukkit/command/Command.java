// Stand-in for the Bukkit API's org.bukkit.command.Command: a command the server knows.
package org.bukkit.command;

/** A named command with its usage and permission. */
public abstract class Command {
    private final String name;
    private String usage;
    private String permission;
    private String permissionMessage;

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    /** Runs the command; false when it was not handled. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getUsage() { return usage; }
    public Command setUsage(String usage) { this.usage = usage == null ? "/" + name : usage; return this; }
    public void setPermission(String permission) { this.permission = permission; }
    public Command setPermissionMessage(String message) { this.permissionMessage = message; return this; }

    /** Whether the sender may run it; tells them when not. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        target.sendMessage(permissionMessage != null ? permissionMessage
            : "\u00a7cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }
}
