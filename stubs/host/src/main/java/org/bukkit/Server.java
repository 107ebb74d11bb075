// Stand-in for the Bukkit API's org.bukkit.Server: what the host offers its plug-ins.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    ServicesManager getServicesManager();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer[] getOfflinePlayers();
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String line);
    PluginCommand getPluginCommand(String name);
    List<World> getWorlds();
    World getWorld(String name);
    File getWorldContainer();
    int getMaxPlayers();
    String getMotd();
    boolean hasWhitelist();
    boolean isPrimaryThread();
    <T extends BanList<?>> T getBanList(BanList.Type type);
    Iterator<Recipe> recipeIterator();
}
