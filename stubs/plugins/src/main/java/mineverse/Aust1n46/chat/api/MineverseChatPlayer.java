// Stand-in for VentureChat's mineverse.Aust1n46.chat.api.MineverseChatPlayer: a player as VentureChat knows them.
package mineverse.Aust1n46.chat.api;

import mineverse.Aust1n46.chat.channel.ChatChannel;

import org.bukkit.entity.Player;

/** An online player, the channel they speak in, and the channels they hear. */
public final class MineverseChatPlayer {
    private final Player player;
    private volatile ChatChannel current;

    public MineverseChatPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }

    /** The channel they speak in: the one they chose, or the default. */
    public ChatChannel getCurrentChannel() { return current != null ? current : ChatChannel.getDefaultChannel(); }

    public void setCurrentChannel(ChatChannel channel) { current = channel; }

    /** Whether they hear a channel: every channel they may read. */
    public boolean isListening(String channel) {
        ChatChannel c = ChatChannel.getChannel(channel);
        return c != null && (!c.hasPermission() || player.hasPermission(c.getPermission()));
    }
}
