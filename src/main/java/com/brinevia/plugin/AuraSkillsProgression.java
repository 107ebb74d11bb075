/*
 * Presents each AuraSkills skill as a progression board named by its id key, and answers a
 * player's level on such a board through the AuraSkills API. It doesn't rank players itself, so
 * top is always empty and callers build rankings from levelOf. Every read is gated by isAvailable,
 * which combines the config switch with installed(). Any exception or linkage error becomes an
 * empty list or -1 with a single warning.
 */
package com.brinevia.plugin;

import com.brinevia.core.ProgressionSource;

import dev.aurelium.auraskills.api.AuraSkillsApi;
import dev.aurelium.auraskills.api.skill.Skill;
import dev.aurelium.auraskills.api.user.SkillsUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Skill levels from AuraSkills (also found under its old name, AureliumSkills). Any failure to read
 * it is caught and answered with "nothing here", and warned about once.
 */
final class AuraSkillsProgression implements ProgressionSource {

    private final Logger log;

    /** Whether the config allows reading AuraSkills. */
    private final boolean allowed;

    /**
     * Never reset, so only the first failure while this object lives is logged.
     */
    private boolean warnedOnce;

    AuraSkillsProgression(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /**
     * Whether AuraSkills can be read here. Checked by plugin name first, so the API class is only
     * loaded on a server that has the plugin.
     */
    static boolean installed() {
        if (Bukkit.getPluginManager().getPlugin("AuraSkills") == null
                && Bukkit.getPluginManager().getPlugin("AureliumSkills") == null) {
            return false;
        }
        try {
            // A plugin registered under either name but without this API class answers false here
            // instead of failing on first use.
            Class.forName("dev.aurelium.auraskills.api.AuraSkillsApi");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    @Override
    public String id() {
        return "auraskills";
    }

    @Override
    public boolean isAvailable() {
        // installed() is re-checked on every call, including each levelOf.
        return allowed && installed();
    }

    @Override
    public boolean ranksItself() {
        // False tells the caller to collect levels per player through levelOf and rank them
        // itself.
        return false;
    }

    @Override
    public List<ProgressionSource.Rank> top(String board, int limit) {
        return Collections.emptyList();
    }

    @Override
    public List<String> boards() {
        List<String> out = new ArrayList<>();
        if (!isAvailable()) return out;
        try {
            for (Skill skill : AuraSkillsApi.get().getGlobalRegistry().getSkills()) {
                // The key is the board name, the same text levelOf later matches; skills without
                // an id are skipped.
                if (skill != null && skill.getId() != null) out.add(skill.getId().getKey());
            }
        } catch (Exception | LinkageError e) {
            warn(e);
        }
        return out;
    }

    @Override
    public long levelOf(UUID player, String name, String board) {
        // -1 is the "no level" answer, also used for a missing player or board.
        if (!isAvailable() || player == null || board == null) return -1L;
        try {
            AuraSkillsApi api = AuraSkillsApi.get();
            // Matched by the skill id the boards use, not by the shown name.
            Skill skill = null;
            for (Skill candidate : api.getGlobalRegistry().getSkills()) {
                // Case-insensitive, so board "Mining" matches key "mining"; the first match wins.
                if (candidate != null && candidate.getId() != null && board.equalsIgnoreCase(candidate.getId().getKey())) {
                    skill = candidate;
                    break;
                }
            }
            if (skill == null) return -1L;
            SkillsUser user = api.getUser(player);
            // No user object for the player also gives -1.
            if (user == null) return -1L;
            return user.getSkillLevel(skill);
        } catch (Exception | LinkageError e) {
            warn(e);
            return -1L;
        }
    }

    private void warn(Throwable e) {
        if (warnedOnce) return;
        warnedOnce = true;
        log.warning("AuraSkills is installed but couldn't be read (" + e + ").");
    }
}
