// Stand-in for the Paper API's io.papermc.paper.chat.ChatRenderer: how a chat line looks to one viewer.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Draws a player's chat line for one viewer. */
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);
}
