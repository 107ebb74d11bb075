/*
 * Implements PlaceholderSource by evaluating each requested placeholder through PlaceholderAPI
 * with no player and returning a key-to-value map in request order. It is available only when both
 * the config switch and the plugin are present; otherwise resolve() answers with an empty map.
 */
package com.brinevia.plugin;

import com.brinevia.core.Colours;
import com.brinevia.core.PlaceholderSource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;

/** The bridge to PlaceholderAPI; {@code resolve} evaluates a list of placeholders. */
final class PlaceholderBridge implements PlaceholderSource {

    private final Logger log;
    /** The config kill switch: false answers {@code resolve} with nothing without touching the API. */
    private final boolean allowed;
    /**
     * Shared by every resolve() call, so only the first failing placeholder is ever logged.
     */
    private boolean warnedOnce;

    PlaceholderBridge(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /** True when PlaceholderAPI itself is installed (ignores the config kill switch). */
    static boolean installed() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    @Override
    public boolean isAvailable() {
        return allowed && installed();
    }

    @Override
    public Map<String, String> resolve(List<String> placeholders) {
        // Insertion order follows the request; two entries that trim to the same key collapse into
        // one, and each still counts toward the cap.
        Map<String, String> out = new LinkedHashMap<>();
        if (!isAvailable() || placeholders == null) return out;
        int asked = 0;
        for (String raw : placeholders) {
            // At most 24 non-blank entries are evaluated; blanks are skipped without counting, so
            // a list of 30 with 6 blanks still has all 24 real ones asked.
            if (asked >= 24) break;
            if (raw == null || raw.trim().isEmpty()) continue;
            String key = raw.trim();
            asked++;
            try {
                // A value that comes back unchanged or empty is taken as not
                // recognised, which keeps plain text out of the result.
                // Stripping colours means a value styled for show ("&cOFFLINE")
                // still arrives as clean text.
                String value = PlaceholderAPI.setPlaceholders(null, key);
                // A null value is treated like an unrecognised placeholder.
                if (value == null) continue;
                value = Colours.strip(value).trim();
                if (value.isEmpty() || value.equals(key)) continue;
                // The cap of 256 characters applies after colours are stripped and the value is
                // trimmed.
                if (value.length() > 256) value = value.substring(0, 256);
                out.put(key, value);
            } catch (Exception | LinkageError e) {
                // One expansion failing (or PlaceholderAPI itself throwing)
                // must not stop the rest, so log once and carry on.
                if (!warnedOnce) {
                    log.warning("A placeholder on your BrineVia site couldn't be read (" + key
                            + "): " + e + ". The rest will still be sent.");
                    warnedOnce = true;
                }
            }
        }
        return out;
    }
}
