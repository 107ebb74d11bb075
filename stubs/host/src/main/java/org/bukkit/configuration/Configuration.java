// Stand-in for the Bukkit API's org.bukkit.configuration.Configuration: a root section that may have defaults.
package org.bukkit.configuration;

/** A root section with defaults behind it. */
public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}
