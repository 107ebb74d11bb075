// Stand-in for the Bukkit API's org.bukkit.permissions.Permission: a permission a plug-in declares.
package org.bukkit.permissions;

/** A permission's name and who holds it by default. */
public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;

    public Permission(String name, PermissionDefault defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
    }

    public String getName() { return name; }
    public PermissionDefault getDefault() { return defaultValue; }
}
