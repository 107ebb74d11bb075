// Stand-in for the Bukkit API's org.bukkit.entity.Player: a player who is online.
package org.bukkit.entity;


import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.profile.PlayerProfile;

/** An online player. */
public interface Player extends Entity, OfflinePlayer {
    double getHealth();
    /** The name shown in chat. */
    net.kyori.adventure.text.Component displayName();
    PlayerInventory getInventory();
    MainHand getMainHand();
    PlayerProfile getPlayerProfile();
}
