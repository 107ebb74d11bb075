package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void withoutAKeyItWarnsAndStaysEnabled() throws Exception {
        try (Stage stage = new Stage(null).start()) {
            stage.await("WARN\\] \\[BrineVia\\] No ingest key yet");
            assertTrue(Bukkit.getPluginManager().isPluginEnabled("BrineVia"));
            stage.console("brinevia sync");
            stage.await("BrineVia isn't set up on this server yet");
        }
    }

    @Test
    void theKeyCommandChecksTheKeyAndWritesItKeepingComments() throws Exception {
        try (Stage stage = new Stage(null).start()) {
            stage.console("brinevia key bad");
            stage.await("doesn't look like an BrineVia key");
            stage.console("join Steve");
            stage.console("chat Steve /brinevia key ebk_abcdefgh12");
            stage.await("\\[Steve\\] <- You don't have permission");

            stage.console("brinevia key ebk_abcdefgh12");
            stage.await("Key set");
            String config = Files.readString(stage.root.resolve("plugins/BrineVia/config.yml"), StandardCharsets.UTF_8);
            assertTrue(config.contains("\ningest-key: \"ebk_abcdefgh12\"\n"), config);
            assertTrue(config.contains("# This server's key, from Settings"), config);
        }
    }
}
