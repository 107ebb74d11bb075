// Stand-in for the Bukkit API's org.bukkit.plugin.ServicesManager: services plug-ins offer each other.
package org.bukkit.plugin;

/** Providers by service class. */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregisterAll(Plugin plugin);
    void unregister(Class<?> service, Object provider);
    <T> T load(Class<T> service);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
