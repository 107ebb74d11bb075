/*
 * Adapts CarbonChat's channel registry, user manager and event bus to the ChatChannels contract.
 * It lists and resolves channels, checks hear and speak permissions, relays chat out and echoes
 * site lines in. Each message is seen twice: a Paper AsyncChatEvent listener marks the thread,
 * then Carbon's chat event on that same thread is either stored for claim or, with no mark
 * present, reported at once through the Heard callback. The two ThreadLocals are the state shared
 * by listen and claim, so claim must run on the thread that raised the chat event, after Carbon's
 * event has fired. Party chat is filtered on every path.
 */
package com.brinevia.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.draycia.carbon.api.CarbonChat;
import net.draycia.carbon.api.CarbonChatProvider;
import net.draycia.carbon.api.channels.ChatChannel;
import net.draycia.carbon.api.event.events.CarbonChatEvent;
import net.draycia.carbon.api.users.CarbonPlayer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * CarbonChat's channels. Channel keys are namespaced (plugin:channel). A player's chat is
 * first seen by Paper's AsyncChatEvent; the Carbon event that follows on the same thread is
 * kept for {@link #claim(UUID)}, otherwise it is handed straight to the listener.
 */
final class CarbonChannels implements ChatChannels {
    /** Carbon's party-chat channel, which is never relayed. */
    private static final String PARTY = "partychat";

    /**
     * Passed to Carbon's subscribe in listen as the ordering value of the chat-event handler.
     */
    private static final int LAST = 1000;

    /**
     * Upper bound on blocking for a Carbon user lookup in user(); on timeout the future's get
     * throws, which access turns into NONE and say into its broadcast fallback.
     */
    private static final long WAIT_SECONDS = 5;

    private final CarbonChat carbon = CarbonChatProvider.carbonChat();
    /** The Carbon event seen after a chat event on this thread, waiting to be claimed. */
    private final ThreadLocal<CarbonChatEvent> passing = new ThreadLocal<>();
    /** Whether a chat event was seen on this thread before the Carbon event. */
    private final ThreadLocal<Boolean> typed = new ThreadLocal<>();

    @Override
    public String plugin() {
        return "CarbonChat";
    }

    @Override
    public List<Channel> channels() {
        // The default channel is added first and skipped in the loop, so it appears exactly once
        // even though the registry also lists it.
        Key fallback = carbon.channelRegistry().defaultKey();
        List<Channel> out = new ArrayList<>();
        out.add(new Channel(fallback.asString(), fallback.value()));
        for (Key k : carbon.channelRegistry().keys()) {
            if (!k.equals(fallback) && !PARTY.equals(k.value())) {
                out.add(new Channel(k.asString(), k.value()));
            }
        }
        // Only the entries after the default are sorted, case-insensitively by bare name; e.g.
        // default global plus staff, trade, partychat, help gives global, help, staff, trade.
        out.subList(1, out.size()).sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    @Override
    public String resolve(String key) {
        // An empty or missing name means the default channel, so this path never returns null.
        if (key == null || key.isBlank()) return carbon.channelRegistry().defaultKey().asString();
        String asked = key.toLowerCase(Locale.ROOT);
        try {
            if (asked.contains(":")) {
                // Key.key rejects malformed text with a runtime exception, caught below as no such
                // channel; a well-formed key still has to be registered.
                Key k = Key.key(asked);
                // Party chat is never public chat.
                return PARTY.equals(k.value()) || carbon.channelRegistry().channel(k) == null
                    ? null : k.asString();
            }
        } catch (RuntimeException badKey) {
            return null;
        }
        // A bare name is matched against each registered key's value, first match in registry
        // order; e.g. Global is lowercased and resolves to the key whose value is global.
        if (PARTY.equals(asked)) return null;
        for (Key k : carbon.channelRegistry().keys()) {
            if (k.value().equals(asked)) return k.asString();
        }
        return null;
    }

    @Override
    public String discordName(String key) {
        ChatChannel channel = channel(key);
        // Null for unknown, unregistered or party channels, since resolve filters those out first.
        return channel == null ? null : channel.commandName();
    }

    private ChatChannel channel(String key) {
        String k = resolve(key);
        // The string parsed here is a registered key's asString form as returned by resolve.
        return k == null ? null : carbon.channelRegistry().channel(Key.key(k));
    }

    private CarbonPlayer user(UUID player) throws Exception {
        // Blocks the calling thread until Carbon loads the user or WAIT_SECONDS pass; timeouts,
        // interruption and lookup failures surface as exceptions for callers to handle.
        return carbon.userManager().user(player).get(WAIT_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public Access access(UUID player, String key) {
        ChatChannel channel = channel(key);
        if (channel == null) return Access.NONE;
        try {
            CarbonPlayer who = user(player);
            if (who == null) return Access.NONE;
            // Speech is only granted when hearing is, so a player is never offered a channel they
            // can write to but not read.
            boolean read = channel.permissions().hearingPermitted(who).permitted();
            return new Access(read,
                read && channel.permissions().speechPermitted(who).permitted());
        } catch (Exception e) {
            // Any failure, including a user lookup that outlasts WAIT_SECONDS, is treated as no
            // access.
            return Access.NONE;
        }
    }

    @Override
    public void listen(Plugin plugin, Heard heard) {
        // Mark at LOW that a chat event is under way on this thread. AsyncChatEvent only
        // exists on Paper; without it nothing is heard from Carbon.
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Event> chat = (Class<? extends Event>) Class
                .forName("io.papermc.paper.event.player.AsyncChatEvent");
            // Registered reflectively so the plugin still loads off Paper; the empty Listener only
            // serves as the owner handle and the executor just marks the current thread. LOW runs
            // before NORMAL and later priorities.
            Bukkit.getPluginManager().registerEvent(chat, new Listener() { },
                EventPriority.LOW, (listener, event) -> typed.set(Boolean.TRUE),
                plugin, false);
        } catch (ClassNotFoundException | LinkageError notPaper) {
            // Without Paper the Carbon subscription below is never made, so neither claim nor the
            // Heard callback sees any Carbon chat.
            return;
        }
        carbon.eventHandler().subscribe(CarbonChatEvent.class, LAST, false, ev -> {
            // The mark means a Paper chat event on this thread is under way, so relaying is left
            // to whoever calls claim, which also does the cancelled and party checks.
            if (Boolean.TRUE.equals(typed.get())) {
                // A chat event is in progress; keep this one for claim().
                passing.set(ev);
                return;
            }
            // No chat event in progress: report it now, party chat excepted.
            if (ev.cancelled() || ev.chatChannel() == null
                    || PARTY.equals(ev.chatChannel().key().value())) return;
            // Events whose sender is not an online player on this server are dropped.
            Player speaker = Bukkit.getPlayer(ev.sender().uuid());
            if (speaker == null) return;
            heard.heard(speaker, ev.chatChannel().key().asString(),
                PlainTextComponentSerializer.plainText().serialize(ev.message()));
        });
    }

    @Override
    public ChatBridge.Said claim(UUID speaker) {
        // Both ThreadLocals are cleared on every call, before any check, so a reused async thread
        // never carries a stale mark or event into the next chat.
        CarbonChatEvent e = passing.get();
        passing.remove();
        typed.remove();
        // Null tells the caller Carbon has no view of this message: nothing stored, cancelled,
        // without a channel, or sent by someone else.
        if (e == null || e.cancelled() || e.chatChannel() == null
                || !speaker.equals(e.sender().uuid())) return null;
        Key key = e.chatChannel().key();
        // Party chat is not passed on.
        if (PARTY.equals(key.value())) return ChatBridge.Said.NOTHING;
        return new ChatBridge.Said(key.asString(),
            PlainTextComponentSerializer.plainText().serialize(e.message()));
    }

    @Override
    public boolean say(UUID player, String name, String key, String text, ChatFormat format) {
        ChatChannel channel = channel(key);
        if (channel == null) return false;
        // The template is chosen by the requested key, and PlaceholderAPI values are filled for
        // the speaking player before MiniMessage parsing.
        Component line = ChatFormat.Mini.line(
            ChatFormat.withPlaceholders(format.formatFor(key), player), name,
            ChatFormat.channelName(key), text);
        try {
            // Carbon decides the audience from the channel and the speaker's user; the user lookup
            // may wait up to WAIT_SECONDS.
            for (Audience a : channel.recipients(user(player))) {
                a.sendMessage(line);
            }
        } catch (Exception e) {
            // Recipients couldn't be resolved: send to the console and to every online
            // player who may hear the channel.
            ((Audience) Bukkit.getConsoleSender()).sendMessage(line);
            for (Player p : Bukkit.getOnlinePlayers()) {
                // The same hear permission as access() filters players, so the fallback only
                // reaches those the channel lets hear it.
                if (access(p.getUniqueId(), key).read()) {
                    ((Audience) p).sendMessage(line);
                }
            }
        }
        // True even when the fallback path was taken; false is reserved for an unknown channel.
        return true;
    }
}
