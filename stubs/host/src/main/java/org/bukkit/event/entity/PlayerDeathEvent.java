// Stand-in for the Bukkit API's org.bukkit.event.entity.PlayerDeathEvent: a player died.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player died, with the message the game shows. */
public class PlayerDeathEvent extends Event {
    private final Player player;
    private final String deathMessage;

    public PlayerDeathEvent(Player player, String deathMessage) {
        this.player = player;
        this.deathMessage = deathMessage;
    }

    public Player getEntity() { return player; }
    public String getDeathMessage() { return deathMessage; }
}
