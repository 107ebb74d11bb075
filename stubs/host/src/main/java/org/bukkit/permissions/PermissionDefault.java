// Stand-in for the Bukkit API's org.bukkit.permissions.PermissionDefault: who holds a permission nobody was given.
package org.bukkit.permissions;

import java.util.Locale;

/** true, false, op or not op. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** Whether a player with this op status holds it. */
    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads plugin.yml's forms (true, false, op, isop, not op, !op, ...); null when unknown. */
    public static PermissionDefault getByName(String name) {
        String n = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        return switch (n) {
            case "true", "t", "yes", "y" -> TRUE;
            case "false", "f", "no", "n" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
