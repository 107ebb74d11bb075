// Stand-in for the Bukkit API's org.bukkit.Bukkit: static access to the one running server.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Forwards to the server the host set at start. */
public final class Bukkit {
    /**
     * Bukkit's own setServer throws when a server is already set, but this stub overwrites this
     * field with whatever it is given, including null.
     */
    private static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }

    /** Set once by the host when it starts; cleared when it stops. */
    public static void setServer(Server s) { server = s; }

    public static String getVersion() { return server.getVersion(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static OfflinePlayer[] getOfflinePlayers() { return server.getOfflinePlayers(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static String getMotd() { return server.getMotd(); }
    public static boolean hasWhitelist() { return server.hasWhitelist(); }
    public static <T extends BanList<?>> T getBanList(BanList.Type type) { return server.getBanList(type); }
    public static Iterator<Recipe> recipeIterator() { return server.recipeIterator(); }
}
