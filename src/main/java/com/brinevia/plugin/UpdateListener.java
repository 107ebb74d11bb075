/*
 * Sends an op the pending update message from UpdateNotice when they join, at most once per op for
 * the life of this listener.
 */
package com.brinevia.plugin;

import com.brinevia.core.UpdateNotice;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Tells ops about a newer version as they join, once per op. */
final class UpdateListener implements Listener {

    private final UpdateNotice updates;
    /** Ops already told since this listener was created. */
    private final Set<UUID> told = Collections.synchronizedSet(new HashSet<UUID>());

    UpdateListener(UpdateNotice updates) {
        this.updates = updates;
    }

    /**
     * MONITOR runs after other handlers have acted on the join.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!player.isOp()) return;
        String message = updates.message();
        if (message == null) return;
        // The op is recorded only once a message exists, so an op who joins before any update is
        // known is still told later. add returns false for an op already told.
        if (!told.add(player.getUniqueId())) return;
        player.sendMessage("[BrineVia] " + message);
    }
}
