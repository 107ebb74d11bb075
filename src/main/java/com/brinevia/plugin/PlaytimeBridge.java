/*
 * Works out a player's minutes played from two sources, the server's vanilla statistics and the
 * CMI plugin. minutesFor asks the vanilla leg first and asks CMI only when that returns null. Each
 * leg returns null when its switch is off or it has no answer. CMI failures share one warning
 * flag: the first failure logs once, and any later success re-arms the warning. CMI's last-seen
 * time is read here too. That lookup checks only that CMI is enabled, not the cmiAllowed switch.
 */
package com.brinevia.plugin;

import com.Zrips.CMI.Containers.CMIUser;
import com.brinevia.core.StatsFiles;

import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Turns a player into minutes-played. The vanilla statistics are asked
 * first; CMI's own number is the fallback. Each leg can be switched off by
 * the operator, and a leg that cannot answer yields null rather than a
 * false zero.
 */
final class PlaytimeBridge {
    private final Logger log;
    private final boolean cmiAllowed;
    private final boolean vanillaAllowed;
    /**
     * Set after the first CMI failure is logged and cleared by the next successful CMI read, so a
     * run of failures logs only once.
     */
    private boolean warnedOnce = false;

    /** Re-evaluated each call. */
    private final Supplier<StatsFiles> statsFiles;

    PlaytimeBridge(Logger log, boolean cmiAllowed, boolean vanillaAllowed, Supplier<StatsFiles> statsFiles) {
        this.log = log;
        this.cmiAllowed = cmiAllowed;
        this.vanillaAllowed = vanillaAllowed;
        this.statsFiles = statsFiles;
    }

    /** Minutes played from the vanilla statistics, else from CMI, or null
     *  when neither can answer. */
    Integer minutesFor(OfflinePlayer player) {
        // A vanilla answer of 0 is not null, so a player with a zero vanilla record never reaches
        // the CMI fallback.
        Integer vanilla = vanillaMinutesFor(player);
        if (vanilla != null) return vanilla;
        return cmiMinutesFor(player);
    }

    /** The vanilla leg alone: this player's play time from the server's
     *  stats file, or live when they're online right now. Null when the
     *  leg is disabled or nothing is recorded. */
    Integer vanillaMinutesFor(OfflinePlayer player) {
        if (!vanillaAllowed) return null;
        return fromVanilla(player);
    }

    /** Just the CMI leg — see {@link #vanillaMinutesFor}. */
    Integer cmiMinutesFor(OfflinePlayer player) {
        if (!cmiAllowed) return null;
        return fromCmi(player);
    }

    /** CMI's last-seen time (the later of last logoff and last login), in
     *  epoch millis, or null when CMI isn't enabled or doesn't know this
     *  player. */
    Long cmiLastSeenOf(OfflinePlayer player) {
        if (!cmiPresent()) return null;
        try {
            CMIUser user = CMIUser.getUser(player);
            if (user == null) return null;
            // The later of the two stamps counts as last seen. For example, a login at 1000 and a
            // logoff at 900 give 1000.
            long lastSeen = Math.max(user.getLastLogoff(), user.getLastLogin());
            // CMI uses 0 for a time it never recorded, so zero or negative becomes null rather
            // than the epoch.
            return lastSeen <= 0L ? null : lastSeen;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    private boolean cmiPresent() {
        Plugin cmi = Bukkit.getPluginManager().getPlugin("CMI");
        return cmi != null && cmi.isEnabled();
    }

    /** CMI's Total Play Time -> minutes; null when CMI is absent or has no
     *  record for this player. */
    private Integer fromCmi(OfflinePlayer player) {
        if (!cmiPresent()) return null;
        try {
            CMIUser user = CMIUser.getUser(player);
            if (user == null) return null;
            // A successful read re-arms the warning, so a later failure is logged again.
            warnedOnce = false;
            // CMI keeps milliseconds, and integer division floors them: 3,659,999 ms gives 60
            // minutes.
            return (int) (user.getTotalPlayTime() / 60000L);
        } catch (RuntimeException | LinkageError e) {
            if (!warnedOnce) {
                log.warning("CMI is installed but its playtime API didn't behave as BrineVia expects"
                        + " (likely a version mismatch): " + e);
                warnedOnce = true;
            }
            return null;
        }
    }

    /** Vanilla play time -> minutes. An offline player is read from the
     *  stats files when they are usable; otherwise the play-time statistic
     *  is read through the server (ticks, 20 per second). Null when there
     *  is no record. */
    private Integer fromVanilla(OfflinePlayer player) {
        // The supplier is called on every lookup, so a stats reader that is null or unusable at
        // first can be used once it becomes available.
        StatsFiles files = statsFiles.get();
        // Online players always take the server path, because their file on disk can lag the live
        // counter.
        if (!player.isOnline() && files != null && files.isUsable()) {
            Long minutes = files.playtimeMinutes(player.getUniqueId());
            return minutes == null ? null : minutes.intValue();
        }
        Integer ticks = Compat.playTimeTicks(player);
        // The statistic counts ticks at 20 per second, and each division floors. For example,
        // 72,000 ticks is 3,600 s, which is 60 minutes, and 1,199 ticks is 59 s, which is 0
        // minutes.
        return ticks == null ? null : (ticks / 20) / 60;
    }
}
