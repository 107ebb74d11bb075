// Stand-in for JDA's JDA as DiscordSRV bundles it: the Discord connection, here the channels DiscordSRV's config.yml lists.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.Map;

/** The guild's text channels, by id. */
public final class JDA {
    private final Map<String, TextChannel> channels;

    public JDA(Map<String, TextChannel> channels) {
        this.channels = Map.copyOf(channels);
    }

    public TextChannel getTextChannelById(String id) { return id == null ? null : channels.get(id); }
}
