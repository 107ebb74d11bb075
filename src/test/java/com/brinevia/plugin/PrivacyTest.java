/*
 * Takes one player through the privacy flow. The first join brings a chat notice with the site's
 * URL and is recorded in notified.txt, and a rejoin is not recorded again. /brinevia privacy shows
 * what would be published, and /brinevia hide posts a leave-leaderboards request. The console
 * cannot hide, and when the site refuses the key the player is told nothing changed.
 */
package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class PrivacyTest {

    private static final String ALEX = "069a79f4-44e9-4726-a5be-fca90e38aaf5";

    @Test
    void aJoiningPlayerIsToldOnceAndCanReadWhatIsSharedAndHideThemselves() throws Exception {
        try (Stage stage = new Stage("ebk_abcdefgh12")) {
            Files.writeString(stage.site.resolve("pull.json"), "{\"siteUrl\":\"https://play.example\"}");
            stage.start();
            stage.await("BrineVia connected");
            stage.console("join Alex " + ALEX);
            stage.await("\\[Alex\\] <- .*https://play\\.example.* and switch it on");
            stage.console("quit Alex");
            stage.console("join Alex " + ALEX);
            // told once: the second join is not recorded again
            assertEquals(List.of(ALEX + ":4"), Files.readAllLines(stage.root.resolve("plugins/BrineVia/data/notified.txt")));

            stage.console("chat Alex /brinevia privacy");
            stage.await("\\[Alex\\] <- .*What it would publish");
            stage.console("chat Alex /brinevia hide");
            stage.await("\\[Alex\\] <- .*Done\\. You are off this server's leaderboards");
            assertEquals(ALEX, stage.post("privacy/leave-leaderboards", 0).get("uuid").getAsString());
            stage.console("brinevia hide");
            // The hide command needs a player, so the console run is refused.
            stage.await("Only a player can do this");

            // A different key in the site's key.txt makes the site refuse the request, so hide
            // must report that nothing changed.
            Files.writeString(stage.site.resolve("key.txt"), "ebk_anotherkey1");
            stage.console("chat Alex /brinevia hide");
            stage.await("\\[Alex\\] <- .*Couldn't reach BrineVia\\. Nothing has changed");
        }
    }
}
