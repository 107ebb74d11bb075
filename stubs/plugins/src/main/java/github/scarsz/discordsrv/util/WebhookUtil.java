// Stand-in for DiscordSRV's github.scarsz.discordsrv.util.WebhookUtil: webhook delivery, here to sent.log.
package github.scarsz.discordsrv.util;

import com.brinevia.stubs.discordsrv.Outbox;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.util.Collection;

import org.bukkit.OfflinePlayer;

/** Sends under a name of the sender's choosing, as a webhook does. */
public final class WebhookUtil {
    private WebhookUtil() { }

    public static void deliverMessage(TextChannel channel, OfflinePlayer player, String displayName,
                                      String message, Collection<?> embeds) {
        Outbox.write(channel, "(webhook as " + displayName + " for " + player.getUniqueId() + ") " + message);
    }
}
