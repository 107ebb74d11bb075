/*
 * Starts servers that have no ingest key, or that have an older config, to check the startup
 * warning, the config upgrade with the move of old files, and the key command. Each Stage is made
 * with a null key, so no ingest-key is set. The tests read the log with Stage.await and the config
 * from disk.
 */
package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void withoutAKeyItWarnsAndStaysEnabled() throws Exception {
        // start returns the Stage, so try-with-resources still closes it.
        try (Stage stage = new Stage(null).start()) {
            stage.await("WARN\\] \\[BrineVia\\] No ingest key yet");
            assertTrue(Bukkit.getPluginManager().isPluginEnabled("BrineVia"));
            stage.console("brinevia sync");
            // Without a key the plug-in stays enabled but answers sync with a not-set-up message.
            stage.await("BrineVia isn't set up on this server yet");
        }
    }

    @Test
    void anOlderConfigIsBroughtUpToDateAndOldFilesMoveIntoData() throws Exception {
        try (Stage stage = new Stage(null)) {
            Path config = stage.root.resolve("plugins/BrineVia/config.yml");
            // Keeps the api-base line so the older config still points at the site server.
            String apiBase = Files.readAllLines(config).stream().filter(l -> l.startsWith("api-base:")).findFirst().orElseThrow();
            // Version 13 with only a comment and api-base; after start it must read 14, keep the
            // comment first and gain a site-chat section.
            Stage.put(stage.root, "plugins/BrineVia/config.yml", "# an owner's note\nconfig-version: 13\n" + apiBase + "\n");
            // A data file in the plug-in's top folder, which the upgrade must move into data/.
            Stage.put(stage.root, "plugins/BrineVia/notified.txt", "069a79f4-44e9-4726-a5be-fca90e38aaf5:4\n");
            stage.start();
            stage.await("Added to config.yml: the site chat switch");
            stage.await("Moved BrineVia's own files into plugins/Brinevia/data/");
            String text = Files.readString(config, StandardCharsets.UTF_8);
            assertTrue(text.startsWith("# an owner's note\n") && text.contains("config-version: 14")
                && text.contains("\nsite-chat:"), text);
            assertTrue(Files.isRegularFile(stage.root.resolve("plugins/BrineVia/data/notified.txt")));
            assertFalse(Files.exists(stage.root.resolve("plugins/BrineVia/notified.txt")));
        }
    }

    @Test
    void theKeyCommandChecksTheKeyAndWritesItKeepingComments() throws Exception {
        try (Stage stage = new Stage(null).start()) {
            stage.console("brinevia key");
            stage.await("Usage: /brinevia key <key>");
            stage.console("brinevia key bad");
            stage.await("doesn't look like an BrineVia key");
            // Steve joins without the permission, so the same command typed in chat is refused to
            // him.
            stage.console("join Steve");
            stage.console("chat Steve /brinevia key ebk_abcdefgh12");
            stage.await("\\[Steve\\] <- You don't have permission");

            // The console has the permission, so this sets the key.
            stage.console("brinevia key ebk_abcdefgh12");
            stage.await("Key set");
            String config = Files.readString(stage.root.resolve("plugins/BrineVia/config.yml"), StandardCharsets.UTF_8);
            // The key is written quoted, and the comment above the setting survives the rewrite.
            assertTrue(config.contains("\ningest-key: \"ebk_abcdefgh12\"\n"), config);
            assertTrue(config.contains("# This server's key, from Settings"), config);
        }
    }
}
