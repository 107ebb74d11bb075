/*
 * Checks that the plugin's discordName and discordLinked lookups are answered from the site's
 * discord.json. A player listed as hidden counts as linked but has no name. The site is asked once
 * per player, however many lookups follow. After the site's key is changed so requests fail, a
 * lookup must give null rather than false.
 */
package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class DiscordNamesTest {

    /**
     * Fixed ids: ALEX has a name in discord.json, BOB is only in the hidden list, and CARL is in
     * neither.
     */
    private static final UUID ALEX = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");
    private static final UUID BOB = UUID.fromString("853c80ef-3c37-49fd-aa49-938b674adae6");
    private static final UUID CARL = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");

    @Test
    void namesAndLinksAreAskedOfTheSiteOncePerPlayer() throws Exception {
        try (Stage stage = new Stage("ebk_abcdefgh12")) {
            Files.writeString(stage.site.resolve("discord.json"),
                    "{\"discord\":{\"" + ALEX + "\":\"alex.dc\"},\"hidden\":[\"" + BOB + "\"]}");
            stage.start();
            BrineviaPlugin plugin = (BrineviaPlugin) Bukkit.getPluginManager().getPlugin("BrineVia");
            assertEquals("alex.dc", plugin.discordName(ALEX).get(10, TimeUnit.SECONDS));
            assertTrue(plugin.discordLinked(ALEX).get(10, TimeUnit.SECONDS));
            // a hidden name is still a link
            assertNull(plugin.discordName(BOB).get(10, TimeUnit.SECONDS));
            assertTrue(plugin.discordLinked(BOB).get(10, TimeUnit.SECONDS));
            assertFalse(plugin.discordLinked(CARL).get(10, TimeUnit.SECONDS));
            // Index 1 is the second discord post, and its body holds only BOB, so each player is
            // asked about alone.
            assertEquals("{\"uuids\":[\"" + BOB + "\"]}", stage.post("discord", 1).toString());
            // Five lookups over three players must make exactly three discord posts, which shows
            // each player's answer is reused.
            assertEquals(3, Files.readAllLines(stage.site.resolve("posts.log")).stream()
                    .filter(line -> line.startsWith("POST /api/ingest/discord ")).count());

            // a site that can't be asked leaves it unknown, not unlinked
            Files.writeString(stage.site.resolve("key.txt"), "ebk_anotherkey1");
            // A fresh random id has no earlier answer, so this lookup must reach the site, and the
            // refusal gives null.
            assertNull(plugin.discordLinked(UUID.randomUUID()).get(10, TimeUnit.SECONDS));
        }
    }
}
