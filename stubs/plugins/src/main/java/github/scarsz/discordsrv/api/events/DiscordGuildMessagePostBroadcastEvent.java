// Stand-in for DiscordSRV's DiscordGuildMessagePostBroadcastEvent: a Discord line was broadcast in game.
package github.scarsz.discordsrv.api.events;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;

/** Fired on the same thread as the line's post-process event, after the broadcast. */
public final class DiscordGuildMessagePostBroadcastEvent extends Event {
    private final String channel;
    private final Message message;

    public DiscordGuildMessagePostBroadcastEvent(String channel, Message message) {
        this.channel = channel;
        this.message = message;
    }

    /** The game channel the line was broadcast in. */
    public String getChannel() { return channel; }
    public Message getMessage() { return message; }
}
