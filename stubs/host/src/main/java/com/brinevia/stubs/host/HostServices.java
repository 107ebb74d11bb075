// Part of the host stand-in (a Paper server): the services manager, providers by service class, highest priority first.
package com.brinevia.stubs.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** The services plug-ins register for each other. */
final class HostServices implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new ConcurrentHashMap<>();

    /**
     * Registering and unregistering fire no service events in this stub, unlike Bukkit's services
     * manager, which calls ServiceRegisterEvent and ServiceUnregisterEvent through the plug-in
     * manager.
     */
    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>());
        synchronized (list) {
            List<RegisteredServiceProvider<?>> sorted = new ArrayList<>(list);
            sorted.add(new RegisteredServiceProvider<>(provider, priority, plugin));
            Collections.sort(sorted);
            list.clear();
            list.addAll(sorted);
        }
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        for (List<RegisteredServiceProvider<?>> list : providers.values()) list.removeIf(r -> r.getPlugin() == plugin);
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        if (list != null) list.removeIf(r -> r.getProvider() == provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }
}
