// Stand-in for the Bukkit API's org.bukkit.advancement.AdvancementDisplay: how an advancement shows.
package org.bukkit.advancement;

/** The title, frame and chat announcement of an advancement. */
public interface AdvancementDisplay {
    String getTitle();
    boolean shouldAnnounceChat();
    AdvancementDisplayType getType();
}
