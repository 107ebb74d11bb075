// Stand-in for DiscordSRV's github.scarsz.discordsrv.util.MessageUtil: text clean-up.
package github.scarsz.discordsrv.util;

import org.bukkit.ChatColor;

/** Message text helpers. */
public final class MessageUtil {
    private MessageUtil() { }

    /** The text without Minecraft colour codes. */
    public static String strip(String text) {
        return ChatColor.stripColor(text);
    }
}
