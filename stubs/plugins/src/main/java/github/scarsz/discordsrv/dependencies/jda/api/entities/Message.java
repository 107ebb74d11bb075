// Stand-in for JDA's Message as DiscordSRV bundles it: a line said in a Discord channel.
package github.scarsz.discordsrv.dependencies.jda.api.entities;

/** A message's text as Discord shows it. */
public final class Message {
    private final String contentDisplay;

    public Message(String contentDisplay) {
        this.contentDisplay = contentDisplay;
    }

    public String getContentDisplay() { return contentDisplay; }
}
