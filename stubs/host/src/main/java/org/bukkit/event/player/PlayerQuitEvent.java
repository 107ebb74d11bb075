// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerQuitEvent: a player left.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player left the server. */
public class PlayerQuitEvent extends PlayerEvent {
    private final String quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() { return quitMessage; }
}
