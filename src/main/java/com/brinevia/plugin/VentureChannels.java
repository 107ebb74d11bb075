/*
 * Adapts VentureChat to the ChatChannels interface: it lists channels, resolves keys, checks read
 * and send rights, forwards heard chat and delivers outbound messages. A channel's key is its name
 * lowercased with Locale.ROOT, and a null or blank key always means the default channel. Inbound
 * chat comes through a MONITOR listener registered in listen. Outbound text is sent through the
 * given ChatFormat to the console and to each online player listening to the channel.
 */
package com.brinevia.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mineverse.Aust1n46.chat.api.MineverseChatAPI;
import mineverse.Aust1n46.chat.api.MineverseChatPlayer;
import mineverse.Aust1n46.chat.api.events.VentureChatEvent;
import mineverse.Aust1n46.chat.channel.ChatChannel;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * VentureChat's channels for the chat bridge. Messages sent into a channel are delivered by hand
 * to the console and to every online player listening to that channel.
 */
final class VentureChannels implements ChatChannels {

    @Override
    public String plugin() {
        return "VentureChat";
    }

    /** The default channel first, then the rest by name. */
    @Override
    public List<ChatChannels.Channel> channels() {
        // May be null, in which case the result is only the sorted channels.
        ChatChannel fallback = ChatChannel.getDefaultChannel();
        List<ChatChannels.Channel> out = new ArrayList<>();
        if (fallback != null) out.add(new ChatChannels.Channel(key(fallback), fallback.getName()));
        List<ChatChannels.Channel> rest = new ArrayList<>();
        for (ChatChannel channel : ChatChannel.getChatChannels()) {
            // The default channel is in this list too, skip it so it isn't shown twice
            if (fallback != null && key(channel).equals(key(fallback))) continue;
            rest.add(new ChatChannels.Channel(key(channel), channel.getName()));
        }
        // Case-insensitive, so names trade, Help and admin sort as admin, Help, trade.
        rest.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        out.addAll(rest);
        return out;
    }

    /** A channel's key, its lowercased name. */
    private static String key(ChatChannel channel) {
        // Locale.ROOT makes lowercasing independent of the server's default locale, so keys
        // compare the same on every server.
        return channel.getName().toLowerCase(Locale.ROOT);
    }

    @Override
    public String resolve(String key) {
        ChatChannel channel = channel(key);
        // A blank key resolves to the default channel's key; a name that getChannel doesn't find
        // gives null.
        return channel == null ? null : key(channel);
    }

    @Override
    public String discordName(String key) {
        ChatChannel channel = channel(key);
        return channel == null ? null : channel.getName();
    }

    /** The named channel, or the default one when no key is given. */
    private static ChatChannel channel(String key) {
        // isBlank treats a whitespace-only key as absent.
        if (key != null && !key.isBlank()) {
            return ChatChannel.getChannel(key);
        }
        return ChatChannel.getDefaultChannel();
    }

    @Override
    public ChatChannels.Access access(UUID player, String key) {
        ChatChannel channel = channel(key);
        if (channel == null) return ChatChannels.Access.NONE;
        // Reading is open unless hasPermission returns exactly TRUE, so a null from it counts as
        // unrestricted.
        boolean read = !Boolean.TRUE.equals(channel.hasPermission()) || has(player, channel.getPermission());
        // Sending requires reading, so a player who can't read a channel can't send to it even
        // when it has no speak permission.
        boolean send = read && (!channel.hasSpeakPermission() || has(player, channel.getSpeakPermission()));
        return new ChatChannels.Access(read, send);
    }

    /** Online players are asked directly, offline ones through Vault. */
    private static boolean has(UUID player, String node) {
        Player online = Bukkit.getPlayer(player);
        if (online != null) return online.hasPermission(node);
        try {
            RegisteredServiceProvider<Permission> vault =
                    Bukkit.getServicesManager().getRegistration(Permission.class);
            // With no Vault permission provider registered, offline players are denied.
            if (vault == null) return false;
            OfflinePlayer who = Bukkit.getOfflinePlayer(player);
            // A null world asks Vault for the player's global permission.
            return vault.getProvider().playerHas(null, who, node);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    @Override
    public void listen(Plugin plugin, ChatChannels.Heard heard) {
        // The empty Listener only serves as the registration handle and the lambda does the work;
        // the final true makes Bukkit skip cancelled events.
        Bukkit.getPluginManager().registerEvent(VentureChatEvent.class, new Listener() {},
                EventPriority.MONITOR, (l, event) -> {
                    if (event instanceof VentureChatEvent e && e.getChannel() != null) {
                        MineverseChatPlayer who = e.getMineverseChatPlayer();
                        Player speaker = who == null ? null : who.getPlayer();
                        // Chat with no online Player behind it is dropped.
                        if (speaker == null) return;
                        // Colour codes are stripped, and a null chat body becomes an empty string,
                        // before the handler sees the text.
                        heard.heard(speaker, key(e.getChannel()),
                                ChatColor.stripColor(e.getChat() == null ? "" : e.getChat()));
                    }
                }, plugin, true);
    }

    @Override
    public boolean say(UUID player, String name, String key, String text, ChatFormat format) {
        ChatChannel channel = channel(key);
        // Returns false only when no channel matches; otherwise it returns true even when nobody
        // is listening.
        if (channel == null) return false;
        // The console always gets a copy, before any player.
        format.send(Bukkit.getConsoleSender(), player, name, key, text);
        for (MineverseChatPlayer chatPlayer : MineverseChatAPI.getOnlineMineverseChatPlayers()) {
            Player online = chatPlayer.getPlayer();
            // Listening is checked by the channel's name as VentureChat stores it, not by the
            // lowercased key.
            if (online != null && chatPlayer.isListening(channel.getName())) {
                format.send(online, player, name, key, text);
            }
        }
        return true;
    }
}
