// Stand-in for DiscordSRV's github.scarsz.discordsrv.util.DiscordUtil: sending to Discord, here to sent.log.
package github.scarsz.discordsrv.util;

import com.brinevia.stubs.discordsrv.Outbox;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

/** Discord text helpers. */
public final class DiscordUtil {
    private DiscordUtil() { }

    /** The text with Discord's markdown characters escaped by a backslash. */
    public static String escapeMarkdown(String text) {
        return text == null ? null : text.replaceAll("([\\\\*_~`|>])", "\\\\$1");
    }

    /** Sends a line to the channel: written to DiscordSRV's sent.log. */
    public static void sendMessage(TextChannel channel, String message) {
        Outbox.write(channel, message);
    }
}
