// Stand-in for JDA's JDA as DiscordSRV bundles it: the Discord connection, here the channels and members DiscordSRV's config.yml lists.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.Map;

/** The guild's text channels and members, by id. */
public final class JDA {
    private final Map<String, TextChannel> channels;
    private final Map<String, Member> members;

    public JDA(Map<String, TextChannel> channels, Map<String, Member> members) {
        this.channels = Map.copyOf(channels);
        this.members = Map.copyOf(members);
    }

    public TextChannel getTextChannelById(String id) { return id == null ? null : channels.get(id); }
    public Member getMemberById(String id) { return id == null ? null : members.get(id); }
}
