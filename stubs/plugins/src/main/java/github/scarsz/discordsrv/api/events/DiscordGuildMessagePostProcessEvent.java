// Stand-in for DiscordSRV's DiscordGuildMessagePostProcessEvent: a Discord line read and made ready for the game.
package github.scarsz.discordsrv.api.events;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

/** Fired before the line is broadcast in game; a cancelled one is not broadcast. */
public final class DiscordGuildMessagePostProcessEvent extends Event {
    private final Member member;
    private final Message message;
    private boolean cancelled;

    public DiscordGuildMessagePostProcessEvent(Member member, Message message) {
        this.member = member;
        this.message = message;
    }

    public User getAuthor() { return member.getUser(); }
    public Member getMember() { return member; }
    public Message getMessage() { return message; }
    public boolean isCancelled() { return cancelled; }
}
