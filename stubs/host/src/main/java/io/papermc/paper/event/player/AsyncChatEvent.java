// Stand-in for the Paper API's io.papermc.paper.event.player.AsyncChatEvent: a player said something in chat.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A chat line, who will see it and how it is drawn ("&lt;name&gt; message"); fired off the main thread. */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Component message;
    private final Set<Audience> viewers;
    private final ChatRenderer renderer = (source, name, message, viewer) ->
        Component.text("<").append(name).append(Component.text("> ")).append(message);
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player who, Set<Audience> viewers, Component message) {
        super(who, async);
        this.viewers = viewers;
        this.message = message;
    }

    public Component message() { return message; }
    public Set<Audience> viewers() { return viewers; }
    public ChatRenderer renderer() { return renderer; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
