// Stand-in for JDA's TextChannel as DiscordSRV bundles it: a Discord text channel.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

/** A channel by id and name. */
public final class TextChannel {
    private final String id;
    private final String name;

    public TextChannel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }
}
