/*
 * Answers the shared core's ServerBridge questions by forwarding them to Bukkit or to the plugin.
 * These cover the visible online players, player cap, version, MOTD, whitelist, TPS, player data
 * folder, console commands and logger.
 */
package com.brinevia.plugin;

import com.brinevia.core.ServerBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * How the shared core reads the Bukkit server it's running on.
 */
final class BukkitServerBridge implements ServerBridge {

    /**
     * Supplies the tick meter, the player data folder, the server and the logger.
     */
    private final BrineviaPlugin plugin;

    BukkitServerBridge(BrineviaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<OnlinePlayer> onlinePlayers() {
        List<OnlinePlayer> out = new ArrayList<>();
        for (Player p : Compat.onlinePlayerList()) {
            // Vanished players aren't listed.
            if (Vanish.isVanished(p)) continue;
            // Only the id and the name are passed on.
            out.add(new OnlinePlayer(p.getUniqueId(), p.getName()));
        }
        return out;
    }

    @Override
    public int maxPlayers() {
        return Bukkit.getMaxPlayers();
    }

    @Override
    public String minecraftVersion() {
        return BrineviaPlugin.minecraftVersion();
    }

    @Override
    public String motd() {
        return Bukkit.getMotd();
    }

    @Override
    public boolean whitelistEnabled() {
        return Bukkit.hasWhitelist();
    }

    @Override
    public Double tps() {
        // The server's own figure when it reports one, otherwise our tick meter's.
        Double reported = Compat.tps();
        return reported != null ? reported : plugin.tickMeter().tps();
    }

    @Override
    public File playerDataDirectory() {
        return plugin.playerDataDirectory();
    }

    @Override
    public void runConsoleCommand(String command) {
        // Runs as the console sender; Bukkit expects dispatchCommand to be called on the main
        // thread.
        plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
    }

    @Override
    public Logger logger() {
        return plugin.getLogger();
    }
}
