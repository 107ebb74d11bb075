// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerAdvancementDoneEvent: a player completed an advancement.
package org.bukkit.event.player;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;

/** A player completed an advancement. */
public class PlayerAdvancementDoneEvent extends PlayerEvent {
    private final Advancement advancement;

    public PlayerAdvancementDoneEvent(Player who, Advancement advancement) {
        super(who);
        this.advancement = advancement;
    }

    public Advancement getAdvancement() { return advancement; }
}
