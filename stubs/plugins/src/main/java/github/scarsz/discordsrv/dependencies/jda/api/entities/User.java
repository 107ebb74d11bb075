// Stand-in for JDA's User as DiscordSRV bundles it: a Discord account.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

/** An account: its id, name, avatar hash and whether it is a bot. */
public final class User {
    private final String id;
    private final String name;
    private final String avatarId;
    private final boolean bot;

    public User(String id, String name, String avatarId, boolean bot) {
        this.id = id;
        this.name = name;
        this.avatarId = avatarId;
        this.bot = bot;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getAvatarId() { return avatarId; }
    public boolean isBot() { return bot; }
}
