// Stand-in for the Bukkit API's org.bukkit.plugin.Plugin: a plug-in the server runs.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;

/** A plug-in. */
public interface Plugin extends CommandExecutor {
    /**
     * Bukkit's Plugin also has getPluginLoader, the naggable flags and world-generator hooks.
     */
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    FileConfiguration getConfig();
    InputStream getResource(String filename);
    void saveConfig();
    void saveDefaultConfig();
    void saveResource(String resourcePath, boolean replace);
    void reloadConfig();
    Server getServer();
    boolean isEnabled();
    Logger getLogger();
    void onLoad();
    void onEnable();
    void onDisable();
}
