/*
 * Defines the contract the bridge uses for any chat plugin's channels, plus a factory that picks
 * the implementation for whichever supported plugin is enabled. Callers get channel lists and
 * permission checks, subscribe with listen, pull the plugin's view of a message with claim, and
 * echo site lines with say.
 */
package com.brinevia.plugin;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The channels of an installed chat plugin (CarbonChat or VentureChat): which channels exist,
 * which a player may hear and speak in, and relaying chat both ways. The plugin classes are
 * only loaded by the matching implementation.
 */
interface ChatChannels {

    /** A channel: its namespaced key and its display name. */
    record Channel(String key, String name) { }

    /** What a player may do in one channel: hear it, and speak in it. */
    record Access(boolean read, boolean send) {
        /**
         * Shared result for unknown channels, missing users and failed lookups.
         */
        static final Access NONE = new Access(false, false);
    }

    /** Receives a player's message sent in a channel. */
    interface Heard {
        void heard(Player player, String channel, String text);
    }

    /** Name of the chat plugin. */
    String plugin();

    /** The channels to show, the default channel first. */
    List<Channel> channels();

    /** The namespaced key a channel name means, or null when no such channel exists. */
    String resolve(String key);

    /** Whether a player may hear a channel, and speak in it. */
    Access access(UUID player, String key);

    /** The channel's command name, or null when the channel is unknown. */
    String discordName(String key);

    /** Listen to this server's chat. */
    void listen(Plugin plugin, Heard heard);

    /** The chat plugin's view of the speaker's last message, or null when unknown. */
    default ChatBridge.Said claim(UUID speaker) {
        // Implementations without a per-message view keep this default, so callers must handle
        // null as unknown.
        return null;
    }

    /** Echo a channel line to whoever may hear it here; returns false when the channel is unknown. */
    boolean say(UUID player, String name, String key, String text, ChatFormat format);

    /** The chat plugin installed in this server, or null when there is none. */
    static ChatChannels find(Logger log) {
        try {
            // CarbonChat is checked first, so it wins when both plugins are enabled.
            if (Bukkit.getPluginManager().isPluginEnabled("CarbonChat")) return new CarbonChannels();
            if (!Bukkit.getPluginManager().isPluginEnabled("VentureChat")) return null;
            return new VentureChannels();
        } catch (LinkageError | RuntimeException e) {
            // An incompatible chat plugin only costs the channels.
            log.warning("Couldn't read your chat plugin's channels for your BrineVia site: "
                + e.getClass().getSimpleName());
            // LinkageError covers a chat plugin whose API classes are missing or changed; the
            // caller then gets null, the same as when no chat plugin is installed.
            return null;
        }
    }
}
