// Stand-in for the Bukkit API's org.bukkit.plugin.RegisteredServiceProvider: one plug-in's provider of a service.
package org.bukkit.plugin;

/** A registered provider. */
public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(T provider, ServicePriority priority, Plugin plugin) {
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Plugin getPlugin() { return plugin; }
    public T getProvider() { return provider; }

    /** Higher priority first. */
    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        return other.priority.compareTo(priority);
    }
}
