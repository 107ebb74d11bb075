// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: fills %placeholders% in text.
package me.clip.placeholderapi;

import com.brinevia.stubs.placeholderapi.PlaceholderPlugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;

/** Fills each %identifier% it knows; an unknown one is left as written. */
public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    private PlaceholderAPI() { }

    /** The text with its placeholders filled for this player (null: no player). */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = PlaceholderPlugin.value(player, m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(out).toString();
    }
}
