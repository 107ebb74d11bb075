// Stand-in for VentureChat's mineverse.Aust1n46.chat.api.events.VentureChatEvent: a player's line in a channel.
package mineverse.Aust1n46.chat.api.events;

import mineverse.Aust1n46.chat.api.MineverseChatPlayer;
import mineverse.Aust1n46.chat.channel.ChatChannel;

import org.bukkit.event.Event;

/** Fired after VentureChat delivered a line. */
public final class VentureChatEvent extends Event {
    /**
     * Carries only the sender, channel and text; VentureChat's own event also has the format,
     * recipients and more.
     */
    private final MineverseChatPlayer player;
    private final ChatChannel channel;
    private final String chat;

    public VentureChatEvent(MineverseChatPlayer player, ChatChannel channel, String chat, boolean async) {
        super(async);
        this.player = player;
        this.channel = channel;
        this.chat = chat;
    }

    public MineverseChatPlayer getMineverseChatPlayer() { return player; }
    public ChatChannel getChannel() { return channel; }
    public String getChat() { return chat; }
}
