// Stand-in for DiscordSRV's github.scarsz.discordsrv.util.PlaceholderUtil: PlaceholderAPI values in text for Discord.
package github.scarsz.discordsrv.util;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** Fills placeholders through PlaceholderAPI when it is enabled. */
public final class PlaceholderUtil {
    private PlaceholderUtil() { }

    public static String replacePlaceholdersToDiscord(String text, OfflinePlayer player) {
        if (text == null || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return text;
        try {
            return PlaceholderAPI.setPlaceholders(player, text);
        } catch (LinkageError e) {
            return text;
        }
    }
}
