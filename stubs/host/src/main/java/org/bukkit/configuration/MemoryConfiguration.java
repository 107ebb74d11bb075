// Stand-in for the Bukkit API's org.bukkit.configuration.MemoryConfiguration: a root section in memory.
package org.bukkit.configuration;

/** The root of a configuration, with optional defaults. */
public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;

    public MemoryConfiguration() {
    }

    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }
    @Override public Configuration getDefaults() { return defaults; }
}
