// Stand-in for the Bukkit API's org.bukkit.configuration.InvalidConfigurationException: a configuration that can't be read.
package org.bukkit.configuration;

/** Thrown when a configuration's text is not valid. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
