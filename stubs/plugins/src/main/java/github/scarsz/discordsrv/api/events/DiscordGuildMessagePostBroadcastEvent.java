// Stand-in for DiscordSRV's DiscordGuildMessagePostBroadcastEvent: a Discord line was broadcast in game.
package github.scarsz.discordsrv.api.events;

/** Fired on the same thread as the line's post-process event, after the broadcast. */
public final class DiscordGuildMessagePostBroadcastEvent extends Event {
    private final String channel;

    public DiscordGuildMessagePostBroadcastEvent(String channel) {
        this.channel = channel;
    }

    /** The game channel the line was broadcast in. */
    public String getChannel() { return channel; }
}
