// Stand-in for the Bukkit API's org.bukkit.plugin.InvalidDescriptionException: a plugin.yml that can't be used.
package org.bukkit.plugin;

/** plugin.yml is missing a name or main, or is not YAML. */
public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) {
        super(message);
    }

    public InvalidDescriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
