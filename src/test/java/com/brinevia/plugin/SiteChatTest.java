/*
 * Drives a staged server with chat plug-ins through console verbs, then checks three things: what
 * reaches the site's chat ingest posts, what the chat.all and moderation.search asks answer, and
 * how lines sent from the site show in game and to Discord. Each test turns site-chat.enabled on
 * before start and waits for the startup lines that announce the chat hooks. Those waits come
 * before any console call, since the search start that await uses is 0 until the first console
 * call moves it. Posts are read with awaitSite on the chat ingest file, and asks go through
 * SiteAsksTest.ask.
 */
package com.brinevia.plugin;

import static com.brinevia.plugin.SiteAsksTest.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SiteChatTest {

    private static final String ALEX = "069a79f4-44e9-4726-a5be-fca90e38aaf5";
    private static final String STEVE = "8667ba71-b85a-4004-af54-457a9734eed7";
    /**
     * Ends the name of the file the site server writes for posts to /api/ingest/chat: Stage.post
     * builds "-" plus "/api/ingest/chat" with slashes made underscores plus ".json", which gives
     * this same "-_api_ingest_chat.json".
     */
    private static final String CHAT = "_api_ingest_chat.json";

    /** On Paper's chat event, CarbonChat's line is claimed with its channel; party chat stays off the site. */
    @Test
    void carriesCarbonAndDiscordChatToTheSiteAndTheSitesLinesBack() throws Exception {
        // Loads the CarbonChat and DiscordSRV plug-ins from their descriptor folders next to
        // BrineVia.
        try (Stage stage = new Stage("ebk_abcdefgh12", "CarbonChat", "DiscordSRV")) {
            stage.setting("site-chat.enabled", true);
            stage.start();
            stage.await("Site chat: CarbonChat's channels can be shown");
            stage.await("Site chat: messages from Discord");
            stage.console("join Alex " + ALEX);
            stage.console("join Steve " + STEVE);
            // Alex talks in partychat first, so the party line can be checked as neither posted
            // nor kept nor searchable.
            stage.console("carbonchannel Alex partychat");
            stage.console("chat Alex meet at the party base");
            stage.console("carbonchannel Alex trade");
            stage.console("chat Alex selling iron, cheap");
            stage.console("die Steve Steve fell from a high place");
            stage.console("advance Alex minecraft:story/mine_stone");
            stage.console("discordsay global alice evening all");

            // awaitSite returns the whole matching line, so the channel check runs on the same
            // record that carries the trade text.
            String trade = stage.awaitSite(CHAT, "selling iron");
            assertTrue(trade.contains("\"from\":\"game\",\"channel\":\"carbon:trade\""), trade);
            // Only the trade line is kept: the search finds one hit for "iron" and none for
            // "party".
            String kept = ask(stage, "chat.all", "{}").toString();
            assertTrue(kept.contains("selling iron") && !kept.contains("party base"), kept);
            assertEquals(1, ask(stage, "moderation.search", "{'text':'iron'}").getAsJsonArray("hits").size());
            assertEquals(0, ask(stage, "moderation.search", "{'text':'party'}").getAsJsonArray("hits").size());
            // Joins, deaths and advancements are posted as chat records too, each with its own
            // from value.
            assertTrue(stage.awaitSite(CHAT, "\"from\":\"join\"").contains("\"name\":\"Alex\""));
            stage.awaitSite(CHAT, "\"text\":\"Steve fell from a high place\",\"from\":\"death\"");
            stage.awaitSite(CHAT, "\"text\":\"Alex has made the advancement Mine Stone\",\"from\":\"advancement\"");
            String discord = stage.awaitSite(CHAT, "evening all");
            // The Discord line said by alice is posted with Alex's uuid and the name Ali rather
            // than the Discord name, under carbon:global.
            assertTrue(discord.contains("\"name\":\"Ali\",\"uuid\":\"" + ALEX + "\""), discord);
            assertTrue(discord.contains("\"from\":\"discord\",\"channel\":\"carbon:global\""), discord);

            // With no channel given, chat.send falls back to carbon:global, which its answer
            // reports; the line must then show to Alex with a [Site] prefix and appear in
            // DiscordSRV's sent.log.
            JsonObject said = ask(stage, "chat.send", "{'player':'" + STEVE + "','text':'hello from the site'}");
            assertEquals("carbon:global", said.get("channel").getAsString(), said.toString());
            stage.await("\\[Alex\\] <- \\[Site\\] Steve: hello from the site");
            String sent = Files.readString(stage.root.resolve("plugins/DiscordSRV/sent.log"), StandardCharsets.UTF_8);
            assertTrue(sent.contains("#global (100000000000000001) **\ud83c\udf10 Steve** \u00bb hello from the site"), sent);
            // A channel Steve may not use is refused with why set to no-access.
            assertEquals("no-access", ask(stage, "chat.send", "{'player':'" + STEVE + "','text':'hi','channel':'staff'}")
                    .get("why").getAsString());

            // Rewriting chat.yml and reloading changes only the carbon:trade format; waiting for
            // the reload's log line makes sure the new file is read before the send, and the bare
            // channel name trade then comes out with the [Web] format.
            Files.writeString(stage.root.resolve("plugins/BrineVia/chat.yml"),
                    "channels:\n  \"carbon:trade\": \"&7[Web] <name> > <message>\"\n");
            stage.console("brinevia reload");
            stage.await("Read chat.yml again");
            ask(stage, "chat.send", "{'player':'" + STEVE + "','text':'again','channel':'trade'}");
            stage.await("\\[Alex\\] <- \\[Web\\] Steve > again");
        }
    }

    /** VentureChat takes the game's chat over: its channel's line reaches the site and the moderators' search. */
    @Test
    void hearsVentureChatChannelsForTheSiteAndTheModerators() throws Exception {
        try (Stage stage = new Stage("ebk_abcdefgh12", "VentureChat")) {
            stage.setting("site-chat.enabled", true);
            stage.start();
            stage.await("Site chat: VentureChat's channels can be shown");
            stage.console("join Alex " + ALEX);
            stage.console("join Steve " + STEVE);
            // Without this permission Alex could not switch to the Staff channel.
            stage.console("perm Alex venturechat.staff true");
            stage.console("vchannel Alex Staff");
            stage.console("chat Alex staff only: the vault code");
            stage.console("vchannel Alex Global");
            stage.console("chat Alex anyone for the nether?");

            // VentureChat channels are posted by their plain name, here global, with no carbon:
            // prefix.
            assertTrue(stage.awaitSite(CHAT, "anyone for the nether").contains("\"from\":\"game\",\"channel\":\"global\""));
            // Only the Global line is a hit for Alex's chat, so the Staff line stays out of
            // moderators' search.
            JsonArray hits = ask(stage, "moderation.search", "{'player':'Alex','kind':'chat'}").getAsJsonArray("hits");
            assertEquals(1, hits.size(), hits.toString());
            assertEquals("anyone for the nether?", hits.get(0).getAsJsonObject().get("text").getAsString());
        }
    }
}
