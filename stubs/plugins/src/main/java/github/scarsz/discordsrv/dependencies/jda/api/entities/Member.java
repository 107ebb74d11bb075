// Stand-in for JDA's Member as DiscordSRV bundles it: an account in the guild, with its nickname.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

/** A guild member. */
public final class Member {
    private final User user;
    private final String nickname;

    public Member(User user, String nickname) {
        this.user = user;
        this.nickname = nickname;
    }

    public User getUser() { return user; }

    /** The nickname, or the account's name without one. */
    public String getEffectiveName() { return nickname != null ? nickname : user.getName(); }
}
