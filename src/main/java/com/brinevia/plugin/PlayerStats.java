/*
 * Combines the playtime, Essentials and Plan bridges into one fallback chain per figure, each
 * source asked only when the earlier ones gave nothing. Order matters: an earlier source that
 * answers hides every later one, even one that holds a different figure.
 */
package com.brinevia.plugin;

import org.bukkit.OfflinePlayer;

/**
 * One place that resolves the playtime and last-seen figures for a player,
 * asking each source in turn until one has an answer.
 */
final class PlayerStats {

    private final PlaytimeBridge playtime;
    private final EssentialsBridge essentials;
    private final PlanBridge plan;

    PlayerStats(PlaytimeBridge playtime, EssentialsBridge essentials, PlanBridge plan) {
        this.playtime = playtime;
        this.essentials = essentials;
        this.plan = plan;
    }

    /**
     * Best lifetime playtime for a player, in whole minutes, or null when no
     * source has recorded them at all. In order: the vanilla statistic, then
     * CMI, then Plan's all-time figure.
     */
    Integer minutesFor(OfflinePlayer player) {
        if (player == null) return null;
        Integer vanilla = playtime.vanillaMinutesFor(player);
        if (vanilla != null) return vanilla;
        Integer cmi = playtime.cmiMinutesFor(player);
        if (cmi != null) return cmi;
        // Plan's total turns zero into null, so a player with no time recorded anywhere gets null.
        return plan.totalPlaytimeMinutes(player.getUniqueId());
    }

    /**
     * Best last-seen time for a player as an epoch-ms, or 0 when no source has
     * recorded one. In order: Bukkit, then Essentials, then CMI, then Plan.
     */
    long lastSeen(OfflinePlayer player) {
        if (player == null) return 0L;
        long vanilla = Compat.lastSeen(player);
        // Only a positive Bukkit value counts; 0 means no record and moves on to Essentials.
        if (vanilla > 0) return vanilla;
        Long fromEssentials = essentials.lastSeenOf(player.getUniqueId());
        if (fromEssentials != null) return fromEssentials;
        Long fromCmi = playtime.cmiLastSeenOf(player);
        if (fromCmi != null) return fromCmi;
        Long fromPlan = plan.lastSeenMillis(player.getUniqueId());
        // A missing Plan record ends the chain at 0, the no-record answer.
        return fromPlan == null ? 0L : fromPlan;
    }
}
