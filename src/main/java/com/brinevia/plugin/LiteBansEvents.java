/*
 * Subscribes to the LiteBans event API and turns each added or removed entry into a
 * PunishmentBridge.Punish, handed to the matching consumer. The listener exists only once
 * register() has been called. Each entry passes through deliver(), which converts it with
 * toPunish() and logs any runtime failure from the conversion or the consumer instead of
 * rethrowing it.
 */
package com.brinevia.plugin;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import litebans.api.Entry;
import litebans.api.Events;

import org.bukkit.Bukkit;

/**
 * Hears LiteBans punishments the moment they happen.
 */
final class LiteBansEvents {

    private LiteBansEvents() { }

    /**
     * onAdded receives new entries and onLifted receives removed ones. Both go through the same
     * conversion, so a lifted entry carries its own active flag.
     */
    static void register(Consumer<PunishmentBridge.Punish> onAdded, Consumer<PunishmentBridge.Punish> onLifted, Logger log) {
        Events.get().register(new Events.Listener() {
            @Override public void entryAdded(Entry entry)   { deliver(entry, onAdded, log); }
            @Override public void entryRemoved(Entry entry) { deliver(entry, onLifted, log); }
        });
    }

    private static void deliver(Entry entry, Consumer<PunishmentBridge.Punish> to, Logger log) {
        try {
            to.accept(toPunish(entry));
        } catch (RuntimeException e) {
            // One malformed entry must not stop the rest from being heard.
            log.warning("Couldn't read a LiteBans punishment: " + e);
        }
    }

    private static PunishmentBridge.Punish toPunish(Entry entry) {
        // An entry with no type is treated as a ban.
        String type = entry.getType() == null ? "ban" : entry.getType().toLowerCase();
        long until = entry.getDateEnd();
        // An entry counts as permanent if LiteBans flags it so or if its end time is zero or
        // below.
        boolean permanent = entry.isPermanent() || until <= 0;

        // The snapshot pass writes these rows under these ids, so they agree.
        String table = "litebans_" + (type.equals("warning") ? "warnings" : type + "s");

        // There is no "tempwarn" or "tempkick": a warning and a kick are acted on
        // the moment they are given.
        boolean instant = type.equals("warning") || type.equals("kick");

        // Example: type "ban" with a positive end that is not flagged permanent becomes "tempban"
        // with that end. A "kick" stays "kick" either way, and a "warning" gets the id prefix
        // litebans_warnings.
        return new PunishmentBridge.Punish(
            "litebans",
            permanent || instant ? type : "temp" + type,
            entry.getUuid(),
            nameOf(entry.getUuid()),
            entry.getReason(),
            entry.getExecutorName(),
            entry.getDateStart() <= 0 ? null : entry.getDateStart(),
            permanent ? null : until,
            entry.isActive(),
            table + ":" + entry.getId()
        );
    }

    private static String nameOf(String uuid) {
        // A missing uuid gives an empty name. An unparsable uuid or a player with no known name
        // falls back to the uuid string.
        if (uuid == null) return "";
        try {
            String name = Bukkit.getOfflinePlayer(UUID.fromString(uuid)).getName();
            return name == null ? uuid : name;
        } catch (RuntimeException e) {
            return uuid;
        }
    }
}
