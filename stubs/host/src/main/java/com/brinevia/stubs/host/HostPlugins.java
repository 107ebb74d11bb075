// Part of the host stand-in (a Paper server): the plug-in manager, loading plug-ins by plugin.yml into one class loader and dispatching events.
package com.brinevia.stubs.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads, enables and disables plug-ins; keeps their event handlers and declared permissions. */
final class HostPlugins implements PluginManager {
    private final HostServer server;
    private final HostLog log;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private URLClassLoader loader;

    HostPlugins(HostServer server, HostLog log) {
        this.server = server;
        this.log = log;
    }

    /** A plug-in found on disk, not yet loaded. */
    private record Found(PluginDescriptionFile description, File file) { }

    /** Reads each jar's or folder's plugin.yml, orders them by depend/softdepend/loadbefore, and loads them in that order. */
    void load(List<Path> sources) {
        Map<String, Found> byName = new LinkedHashMap<>();
        for (Path source : sources) {
            File file = source.toFile();
            try {
                PluginDescriptionFile d = describe(file);
                if (byName.containsKey(d.getName())) {
                    log.error("Ambiguous plugin name '" + d.getName() + "' for files '" + file + "' and '"
                        + byName.get(d.getName()).file() + "'", null);
                    continue;
                }
                byName.put(d.getName(), new Found(d, file));
            } catch (IOException | InvalidDescriptionException e) {
                log.error("Could not load '" + file + "': " + e.getMessage(), null);
            }
        }
        List<Found> order = order(byName);
        List<URL> urls = new ArrayList<>();
        for (Found f : order) {
            try { urls.add(f.file().toURI().toURL()); } catch (IOException e) { throw new IllegalStateException(e); }
        }
        // All plug-ins share this one loader, so each sees the others' classes whatever its depend
        // list, and a class found in two jars comes from the one earlier in load order; Bukkit
        // gives each plug-in its own PluginClassLoader.
        loader = new URLClassLoader(urls.toArray(new URL[0]), HostServer.class.getClassLoader());
        for (Found f : order) {
            PluginDescriptionFile d = f.description();
            try {
                JavaPlugin plugin = Class.forName(d.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
                plugin.init(server, d, server.root().resolve("plugins").resolve(d.getName()).toFile(), f.file(), log.logger(d.getName()));
                // A permission name declared twice keeps the first without a message, where Bukkit
                // logs a warning about the clash.
                for (Permission p : d.getPermissions()) permissions.putIfAbsent(p.getName(), p);
                server.registerCommands(plugin);
                plugins.add(plugin);
                log.print(Level.INFO, d.getName(), "Loading server plugin " + d.getFullName());
                plugin.onLoad();
            } catch (Throwable e) {
                log.error("Could not load '" + f.file() + "' in folder 'plugins'", e);
            }
        }
    }

    private static PluginDescriptionFile describe(File file) throws IOException, InvalidDescriptionException {
        if (file.isDirectory()) {
            try (InputStream in = Files.newInputStream(file.toPath().resolve("plugin.yml"))) {
                return new PluginDescriptionFile(in);
            }
        }
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("plugin.yml");
            if (entry == null) throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            try (InputStream in = zip.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    /** Hard and soft dependencies first; a plug-in missing a hard dependency is not loaded. */
    private List<Found> order(Map<String, Found> byName) {
        Map<String, Set<String>> after = new LinkedHashMap<>();
        for (Found f : byName.values()) {
            PluginDescriptionFile d = f.description();
            List<String> missing = new ArrayList<>();
            for (String dep : d.getDepend()) if (!byName.containsKey(dep)) missing.add(dep);
            if (!missing.isEmpty()) {
                log.error("Could not load '" + f.file() + "' in folder 'plugins': Unknown/missing dependency plugins: " + missing, null);
                continue;
            }
            Set<String> wants = after.computeIfAbsent(d.getName(), k -> new LinkedHashSet<>());
            wants.addAll(d.getDepend());
            for (String soft : d.getSoftDepend()) if (byName.containsKey(soft)) wants.add(soft);
            for (String before : d.getLoadBefore()) {
                if (byName.containsKey(before)) after.computeIfAbsent(before, k -> new LinkedHashSet<>()).add(d.getName());
            }
        }
        List<Found> order = new ArrayList<>();
        Set<String> done = new HashSet<>();
        while (order.size() < after.size()) {
            String next = null;
            for (Map.Entry<String, Set<String>> e : after.entrySet()) {
                if (done.contains(e.getKey())) continue;
                boolean ready = true;
                for (String w : e.getValue()) if (after.containsKey(w) && !done.contains(w)) ready = false;
                if (ready) { next = e.getKey(); break; }
            }
            if (next == null) {
                for (String name : after.keySet()) if (!done.contains(name)) { next = name; break; }
                log.warn("Circular dependency involving " + next + "; loading it anyway");
            }
            done.add(next);
            order.add(byName.get(next));
        }
        return order;
    }

    void enableAll() {
        for (JavaPlugin p : plugins) {
            if (p.isEnabled()) continue;
            log.print(Level.INFO, p.getName(), "Enabling " + p.getDescription().getFullName());
            try {
                // No PluginEnableEvent is fired here, unlike Bukkit, which fires one when it
                // enables a plug-in.
                p.setEnabled(true);
            } catch (Throwable e) {
                log.error("Error occurred while enabling " + p.getDescription().getFullName() + " (Is it up to date?)", e);
                disablePlugin(p);
            }
        }
    }

    void disableAll() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        for (JavaPlugin p : reversed) disablePlugin(p);
        HandlerList.unregisterAll();
        try {
            if (loader != null) loader.close();
        } catch (IOException ignored) {
            // the jars are closed with the process
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin p) || !p.isEnabled()) return;
        log.print(Level.INFO, p.getName(), "Disabling " + p.getDescription().getFullName());
        try {
            // No PluginDisableEvent is fired either, unlike Bukkit's disablePlugin.
            p.setEnabled(false);
        } catch (Throwable e) {
            log.error("Error occurred while disabling " + p.getDescription().getFullName(), e);
        }
        server.getScheduler().cancelTasks(p);
        server.getServicesManager().unregisterAll(p);
        HandlerList.unregisterAll(p);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equals(name)) return p;
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return isPluginEnabled(getPlugin(name));
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugins.contains(plugin) && plugin.isEnabled();
    }

    @Override
    public Permission getPermission(String name) {
        // The name is looked up in the case given; Bukkit lower-cases permission names, so a
        // lookup that Bukkit answers in another case gives null here.
        return permissions.get(name);
    }

    @Override
    public void callEvent(Event event) {
        // Only a synchronous event off the main thread is refused, and only while ticking; Bukkit
        // also refuses an asynchronous event fired on the main thread, which passes here.
        if (!event.isAsynchronous() && !server.isPrimaryThread() && server.isTicking()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener l : HandlerList.listenersFor(event)) {
            if (!l.getPlugin().isEnabled()) continue;
            try {
                l.callEvent(event);
            } catch (EventException | RuntimeException e) {
                Throwable cause = e instanceof EventException && e.getCause() != null ? e.getCause() : e;
                log.error("Could not pass event " + event.getEventName() + " to " + l.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, so a caller that catches that type does
        // not catch this IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                log.error(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m + "\"", null);
                continue;
            }
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            m.setAccessible(true);
            EventExecutor run = (l, e) -> {
                if (!type.isInstance(e)) return;
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (ReflectiveOperationException ex) {
                    throw new EventException(ex);
                }
            };
            HandlerList.add(new RegisteredListener(type, listener, run, h.priority(), plugin, h.ignoreCancelled()));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + event + " while not enabled");
        HandlerList.add(new RegisteredListener(event, listener, executor, priority, plugin, ignoreCancelled));
    }
}
