// Stand-in for the Bukkit API's org.bukkit.OfflinePlayer: a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player the server has seen (or is asked about). */
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    Player getPlayer();
    long getFirstPlayed();
    long getLastPlayed();
    boolean isOp();
    void setOp(boolean op);
    int getStatistic(Statistic statistic);
}
