package com.brinevia.plugin;

import static com.brinevia.plugin.SiteAsksTest.ask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SiteChatTest {

    private static final String ALEX = "069a79f4-44e9-4726-a5be-fca90e38aaf5";
    private static final String STEVE = "8667ba71-b85a-4004-af54-457a9734eed7";
    private static final String CHAT = "_api_ingest_chat.json";

    @Test
    void carriesGameChannelAndDiscordChatToTheSiteAndTheSitesLinesBack() throws Exception {
        try (Stage stage = new Stage("ebk_abcdefgh12", "VentureChat", "DiscordSRV")) {
            stage.setting("site-chat.enabled", true);
            stage.start();
            stage.await("Site chat: VentureChat's channels can be shown");
            stage.await("Site chat: messages from Discord");
            stage.console("join Alex " + ALEX);
            stage.console("join Steve " + STEVE);
            stage.console("vchannel Alex Trade");
            stage.console("chat Alex selling iron, cheap");
            stage.console("die Steve Steve fell from a high place");
            stage.console("advance Alex minecraft:story/mine_stone");
            stage.console("discordsay global alice evening all");

            assertTrue(stage.awaitSite(CHAT, "selling iron").contains("\"from\":\"game\",\"channel\":\"trade\""));
            assertTrue(stage.awaitSite(CHAT, "\"from\":\"join\"").contains("\"name\":\"Alex\""));
            stage.awaitSite(CHAT, "\"text\":\"Steve fell from a high place\",\"from\":\"death\"");
            stage.awaitSite(CHAT, "\"text\":\"Alex has made the advancement Mine Stone\",\"from\":\"advancement\"");
            String discord = stage.awaitSite(CHAT, "evening all");
            assertTrue(discord.contains("\"name\":\"Ali\",\"uuid\":\"" + ALEX + "\""), discord);
            assertTrue(discord.contains("\"from\":\"discord\",\"channel\":\"global\""), discord);

            JsonObject said = ask(stage, "chat.send", "{'player':'" + STEVE + "','text':'hello from the site'}");
            assertEquals("global", said.get("channel").getAsString(), said.toString());
            stage.await("\\[Alex\\] <- \\[Site\\] Steve: hello from the site");
            String sent = Files.readString(stage.root.resolve("plugins/DiscordSRV/sent.log"), StandardCharsets.UTF_8);
            assertTrue(sent.contains("#global (100000000000000001) **\ud83c\udf10 Steve** \u00bb hello from the site"), sent);
            assertEquals("no-access", ask(stage, "chat.send", "{'player':'" + STEVE + "','text':'hi','channel':'staff'}")
                    .get("why").getAsString());

            Files.writeString(stage.root.resolve("plugins/BrineVia/chat.yml"), "format: \"&7[Web] <name> > <message>\"\n");
            stage.console("brinevia reload");
            stage.await("Read chat.yml again");
            ask(stage, "chat.send", "{'player':'" + STEVE + "','text':'again','channel':'trade'}");
            stage.await("\\[Alex\\] <- \\[Web\\] Steve > again");
        }
    }
}
