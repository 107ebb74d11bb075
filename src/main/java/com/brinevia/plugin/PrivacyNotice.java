/*
 * Bridges the privacy machinery to Bukkit. Every method here delegates to the Privacy object,
 * which is built from the plugin's data folder and logger. The only logic of its own is the join
 * listener. That listener asks Privacy whether the joining player still needs the notice and, if
 * so, sends it to them line by line.
 */
package com.brinevia.plugin;

import com.brinevia.core.Privacy;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Tells players what is shared with the website. The real machinery is
 * {@link Privacy}; this is the Bukkit side of it.
 */
final class PrivacyNotice implements Listener {
    private final Privacy privacy;

    PrivacyNotice(File dataFolder, Logger log) {
        this.privacy = new Privacy(dataFolder, log);
    }

    /** The current site URL. */
    String currentSiteUrl() { return privacy.siteUrl(); }

    /** Switches showing chat on the site on or off. */
    void chatOnSite(boolean on) { privacy.chatOnSite(on); }

    /** The explanation of what is shared, line by line. */
    String[] explainLines() { return privacy.explainLines(); }

    void siteUrl(String url) { privacy.siteUrl(url); }

    /**
     * MONITOR runs after all other priorities. With ignoreCancelled set, the handler is skipped if
     * another listener cancels the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Privacy decides whether this player still needs the notice; null
        // means there is nothing to tell them.
        String[] notice = privacy.noticeOnJoin(player.getUniqueId());
        if (notice == null) return;
        for (String line : notice) player.sendMessage(line);
    }

    /**
     * The UUID is passed as a string here, while onJoin passes Privacy a UUID object.
     */
    boolean hasBeenTold(String uuid) { return privacy.hasBeenTold(uuid); }

    /** Record a specific player as told. */
    void remember(String uuid) { privacy.remember(uuid); }
}
