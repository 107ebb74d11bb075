// Stand-in for CarbonChat's net.draycia.carbon.api.event.events.CarbonChatEvent: a player chats in a channel.
package net.draycia.carbon.api.event.events;

import net.draycia.carbon.api.channels.ChatChannel;
import net.draycia.carbon.api.event.CarbonEvent;
import net.draycia.carbon.api.users.CarbonPlayer;
import net.kyori.adventure.text.Component;

/** Who said what in which channel; a cancelled line is not delivered. */
public final class CarbonChatEvent implements CarbonEvent {
    private final CarbonPlayer sender;
    private final ChatChannel chatChannel;
    private final Component message;
    private boolean cancelled;

    public CarbonChatEvent(CarbonPlayer sender, ChatChannel chatChannel, Component message) {
        this.sender = sender;
        this.chatChannel = chatChannel;
        this.message = message;
    }

    public CarbonPlayer sender() { return sender; }
    public ChatChannel chatChannel() { return chatChannel; }
    public Component message() { return message; }
    public boolean cancelled() { return cancelled; }
}
