/*
 * Collects ban records from LiteBans and from the server's own banned-players.json, converting
 * both into the Punish value type. The vanilla list is read straight from the file, capped at
 * MAX_ROWS, behind an operator switch. A read failure is logged once per streak. The first read
 * that gets past the switch also compares the file's count with the server ban API's count, and
 * warns if the API reports bans that the file lacks.
 */
package com.brinevia.plugin;

import com.brinevia.core.BanFiles;
import com.brinevia.core.Punishment;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Bans, from two sources:
 *
 * <ul>
 *   <li><b>LiteBans</b> — read through {@link LiteBansReader}.</li>
 *   <li><b>The server's own ban list</b> — read from banned-players.json in
 *   the run directory.</li>
 * </ul>
 */
final class PunishmentBridge {
    /**
     * Holds one ban record from either source. All fields are final and set only by the
     * constructor, and every field except active may be null.
     */
    static final class Punish {
        final String source;
        final String type;
        final String uuid;
        final String name;
        final String reason;
        final String actor;
        final Long issuedAt;
        final Long expiresAt;
        final boolean active;
        /** The backend's own id for this ban, when it has one. */
        final String externalId;
        Punish(String source, String type, String uuid, String name,
               String reason, String actor, Long issuedAt, Long expiresAt, boolean active,
               String externalId) {
            this.source = source; this.type = type; this.uuid = uuid; this.name = name;
            this.reason = reason; this.actor = actor; this.issuedAt = issuedAt;
            this.expiresAt = expiresAt; this.active = active; this.externalId = externalId;
        }
    }

    /**
     * The (?i) flag makes uppercase codes match too. The first branch removes a whole hex colour
     * (the §x marker plus six code pairs); without it, §x would be left behind, because x is not
     * in the single-code class.
     */
    private static final java.util.regex.Pattern COLOUR =
            java.util.regex.Pattern.compile("(?i)§x(§[0-9a-f]){6}|§[0-9a-fk-or]");

    private final LiteBansReader liteBans;
    private final java.util.logging.Logger log;
    /** Operator kill-switch for the server's own ban list. */
    private final boolean vanillaAllowed;
    /** The run directory, where banned-players.json lives. */
    private final java.io.File runDirectory;
    /**
     * Cleared after a successful read, so the next failure logs a warning again.
     */
    private boolean warnedVanilla = false;
    /**
     * Makes the count comparison run at most once per instance, even when that first run finds
     * nothing to warn about.
     */
    private boolean checkedListDivergence = false;

    PunishmentBridge(java.util.logging.Logger log, boolean vanillaAllowed,
                     java.io.File runDirectory) {
        this.log = log;
        this.vanillaAllowed = vanillaAllowed;
        this.runDirectory = runDirectory;
        this.liteBans = new LiteBansReader(log);
    }

    /**
     * Strips colour codes and trims. Returns null when nothing is left.
     */
    private static String plain(String value) {
        if (value == null) return null;
        // For example, "§aHello " becomes "Hello", and "§c" becomes null.
        String stripped = COLOUR.matcher(value).replaceAll("").trim();
        return stripped.isEmpty() ? null : stripped;
    }

    /** The server's own ban list. */
    List<Punish> fromServerBanList() {
        List<Punish> out = new ArrayList<>();
        // Empty when the vanilla switch is off or the file can't be read. A fresh list is built on
        // every call.
        addVanilla(out);
        return out;
    }

    /** LiteBans's own history. */
    List<Punish> fromLiteBans(ConfigurationSection section, int limit) {
        // The section and limit are passed through unchanged, so the reader decides what an empty
        // section or a zero limit means.
        return liteBans.read(section, limit);
    }

    /**
     * Reads banned-players.json directly rather than through the server's
     * ban API, since the file is where the player UUIDs are. Warns once on
     * failure.
     */
    private void addVanilla(List<Punish> out) {
        // With the switch off, this returns before the count check, so that check waits for a call
        // where reading is allowed.
        if (!vanillaAllowed) return;
        try {
            for (Punishment b : BanFiles.read(runDirectory, MAX_ROWS, log))
                out.add(new Punish(b.source, b.type, b.uuid, b.name, b.reason, b.actor,
                        b.issuedAt, b.expiresAt, b.active, b.externalId));
            warnedVanilla = false;
        } catch (RuntimeException e) {
            if (!warnedVanilla) {
                log.warning("Couldn't read the server's own ban list: " + e);
                warnedVanilla = true;
            }
        }
        // Runs after a failed read too. In that case the count from the file is whatever was
        // added, often 0.
        warnIfServerListDisagrees(out.size());
    }

    /** Checked once: warns when the server's ban API reports bans but the
     *  file yielded none. */
    private void warnIfServerListDisagrees(int fromFile) {
        if (checkedListDivergence) return;
        checkedListDivergence = true;
        try {
            // Compares only the name-type ban list. For example, if the API reports 3 bans and the
            // file gave 0, the warning is logged.
            int fromApi = Bukkit.getBanList(BanList.Type.NAME).getBanEntries().size();
            if (fromApi > 0 && fromFile == 0)
                log.warning("This server reports " + fromApi + " bans but banned-players.json"
                        + " is empty or missing. BrineVia reads that file, because it is where"
                        + " the player UUIDs are. Please report this — it means your server keeps"
                        + " bans somewhere BrineVia is not looking, and its ban list will look"
                        + " empty on your site.");
        } catch (RuntimeException ignored) { /* never let a diagnosis break the read */ }
    }

    /** How many bans we load. */
    private static final int MAX_ROWS = 500;

}
