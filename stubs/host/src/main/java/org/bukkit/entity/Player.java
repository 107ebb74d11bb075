// Stand-in for the Bukkit API's org.bukkit.entity.Player: a player who is online.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.profile.PlayerProfile;

/** An online player. */
public interface Player extends Entity, OfflinePlayer {
    double getHealth();
    String getDisplayName();
    void setDisplayName(String name);
    InetSocketAddress getAddress();
    AdvancementProgress getAdvancementProgress(Advancement advancement);
    PlayerInventory getInventory();
    MainHand getMainHand();
    PlayerProfile getPlayerProfile();
    boolean performCommand(String command);
    void chat(String message);
    void kickPlayer(String message);
    boolean canSee(Player other);
}
