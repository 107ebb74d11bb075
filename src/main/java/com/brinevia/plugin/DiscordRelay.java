/*
 * Relays chat in both directions through DiscordSRV. toDiscord picks the Discord channel for a
 * game channel, breaks mentions, applies DiscordSRV's game regexes and sends either by webhook or
 * in DiscordSRV's chat format. In the other direction, start subscribes the two MONITOR listeners:
 * onProcessed keeps the processed Discord line in a thread-local, and onBroadcast takes it, adds
 * the game channel from its event and hands it to Heard. Because the line is kept per thread, the
 * pairing only works when both events fire on the same thread.
 */
package com.brinevia.plugin;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.ListenerPriority;
import github.scarsz.discordsrv.api.Subscribe;
import github.scarsz.discordsrv.api.events.DiscordGuildMessagePostBroadcastEvent;
import github.scarsz.discordsrv.api.events.DiscordGuildMessagePostProcessEvent;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.util.DiscordUtil;
import github.scarsz.discordsrv.util.LangUtil;
import github.scarsz.discordsrv.util.MessageUtil;
import github.scarsz.discordsrv.util.PlaceholderUtil;
import github.scarsz.discordsrv.util.TimeUtil;
import github.scarsz.discordsrv.util.WebhookUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Carries chat between the site and Discord through DiscordSRV: what's said on the site
 * goes to Discord, and Discord lines that DiscordSRV broadcasts in game are passed on to
 * the site.
 */
public final class DiscordRelay {

    /** Receives a Discord line that was broadcast in game. */
    interface Heard {
        void heard(Said said);
    }

    /** A Discord line: display name, Discord ID, avatar, linked player (null without a
     *  link), the text, and the game channel it was broadcast in. */
    record Said(String name, String discordId, String avatar, UUID linked,
                String text, String channel) {}

    private final Heard heard;
    private final Logger log;

    /** The line processed on this thread, waiting for its broadcast. */
    private final ThreadLocal<Said> passing = new ThreadLocal<>();

    DiscordRelay(Heard heard, Logger log) {
        this.heard = heard;
        this.log = log;
    }

    /** Prefix for names of what's said on the site. */
    static final String FROM_SITE = "\ud83c\udf10 ";

    /** Game channels already warned about having no Discord channel. */
    private final Set<String> unlinked = ConcurrentHashMap.newKeySet();

    /**
     * Sends a line said on the site to the Discord channel DiscordSRV has for the game
     * channel (or its main channel when {@code main}), in DiscordSRV's own chat format or
     * by webhook if DiscordSRV delivers by webhook.
     */
    void toDiscord(UUID player, String name, String gameChannel, boolean main, String text) {
        DiscordSRV srv = DiscordSRV.getPlugin();
        // Without DiscordSRV or its JDA connection nothing is sent.
        if (srv == null || srv.getJda() == null) return;

        // Follow DiscordSRV's own setting for sending game chat to Discord.
        if (!DiscordSRV.config().getBoolean("DiscordChatChannelMinecraftToDiscord")) return;

        TextChannel to = gameChannel != null && !gameChannel.isBlank()
                ? srv.getDestinationTextChannelForGameChannelName(gameChannel)
                : null;
        // The main channel is a fallback only when main is true; a null game channel with no
        // fallback is dropped without a warning.
        if (to == null && main) to = srv.getMainTextChannel();
        if (to == null) {
            if (gameChannel != null && unlinked.add(gameChannel)) {
                log.warning("Site chat: what's said on your site in \"" + gameChannel
                        + "\" isn't sent to Discord: DiscordSRV has no Discord channel for a game channel of that name."
                        + " Add it to DiscordSRV's Channels to send it.");
            }
            return;
        }

        // Break mentions, then apply DiscordSRV's game-to-Discord regexes.
        String content = text.replace("@", "@\u200b");
        // Regexes run in the map's order; if any result is blank, the whole line is dropped.
        for (Map.Entry<Pattern, String> rule : srv.getGameRegexes().entrySet()) {
            content = rule.getKey().matcher(content).replaceAll(rule.getValue());
            if (content.isBlank()) return;
        }

        OfflinePlayer who = Bukkit.getOfflinePlayer(player);
        // Webhook delivery takes the prefixed name and content directly and skips the chat format
        // below.
        if (DiscordSRV.config().getBoolean("Experiment_WebhookChatMessageDelivery")) {
            WebhookUtil.deliverMessage(to, who, FROM_SITE + name, content, Collections.emptyList());
            return;
        }

        // First letter upper-cased: "global" gives "Global"; null or empty gives "".
        String channelName = gameChannel != null && !gameChannel.isEmpty()
                ? gameChannel.substring(0, 1).toUpperCase() + gameChannel.substring(1)
                : "";
        // Name placeholders get the site name with the prefix, escaped or not as the placeholder
        // asks; group and world placeholders are blanked.
        String format = LangUtil.Message.CHAT_TO_DISCORD_NO_PRIMARY_GROUP.toString()
                .replace("%displayname%",        FROM_SITE + DiscordUtil.escapeMarkdown(name))
                .replace("%displaynamenoescapes%", FROM_SITE + name)
                .replace("%username%",           FROM_SITE + DiscordUtil.escapeMarkdown(name))
                .replace("%usernamenoescapes%",  FROM_SITE + name)
                .replaceAll("%time%|%date%", TimeUtil.timeStamp())
                .replace("%channelname%",        channelName)
                .replace("%primarygroup%",       "")
                .replace("%world%",              "")
                .replace("%worldalias%",         "");
        // %message% is filled last, so the message text itself doesn't go through placeholder
        // expansion or strip.
        format = MessageUtil.strip(PlaceholderUtil.replacePlaceholdersToDiscord(format, who));
        DiscordUtil.sendMessage(to, format.replace("%message%", content));
    }

    void start() {
        DiscordSRV.api.subscribe(this);
    }

    void stop() {
        // Failures are ignored so stop still completes when DiscordSRV is gone or its classes
        // can't load.
        try { DiscordSRV.api.unsubscribe(this); } catch (RuntimeException | LinkageError ignored) {}
    }

    /** Remembers a processed Discord line until DiscordSRV broadcasts it. */
    @Subscribe(priority = ListenerPriority.MONITOR)
    public void onProcessed(DiscordGuildMessagePostProcessEvent e) {
        // Cleared first, so a line kept from an earlier event is never paired with a later
        // broadcast when this event is skipped.
        passing.remove();
        if (e.isCancelled() || e.getAuthor() == null || e.getAuthor().isBot()
                || e.getMessage() == null) return;

        User user = e.getAuthor();
        Member member = e.getMember();
        // The guild nickname when there is a member, else the account name.
        String name = member != null ? member.getEffectiveName() : user.getName();
        String discordId = user.getId();
        String avatar = user.getAvatarId();

        String text = e.getMessage().getContentDisplay();
        if (text == null || text.isBlank()) return;

        UUID linked = null;
        try {
            // Any failure of the link lookup leaves linked as null.
            linked = DiscordSRV.getPlugin().getAccountLinkManager().getUuid(discordId);
        } catch (RuntimeException | LinkageError ignored) {
            // no link then
        }

        // The channel stays null here; the broadcast event supplies it.
        passing.set(new Said(name, discordId, avatar, linked, text.trim(), null));
    }

    /** Passes the remembered line on to the site once it was broadcast in game. */
    @Subscribe(priority = ListenerPriority.MONITOR)
    public void onBroadcast(DiscordGuildMessagePostBroadcastEvent e) {
        Said said = passing.get();
        // Cleared at once so the same line can't be passed on twice by a second broadcast.
        passing.remove();
        if (said == null) return;

        try {
            // A copy with the game channel filled in; failures in Heard are caught and logged at
            // fine so they don't propagate into DiscordSRV's event call.
            heard.heard(new Said(said.name(), said.discordId(), said.avatar(), said.linked(),
                    said.text(), e.getChannel()));
        } catch (RuntimeException ex) {
            log.fine("Couldn't pass a Discord line to the site: " + ex.getClass().getSimpleName());
        }
    }


}
