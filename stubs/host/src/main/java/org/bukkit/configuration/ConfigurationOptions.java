// Stand-in for the Bukkit API's org.bukkit.configuration.ConfigurationOptions: how a configuration behaves.
package org.bukkit.configuration;

/** Whether defaults are copied into the configuration, and the path separator. */
public class ConfigurationOptions {
    private boolean copyDefaults;

    public boolean copyDefaults() { return copyDefaults; }

    public ConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public char pathSeparator() { return '.'; }
}
