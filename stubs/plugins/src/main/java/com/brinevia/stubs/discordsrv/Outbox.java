// Stand-in for DiscordSRV's sending to Discord: each line that would go to Discord is appended to plugins/DiscordSRV/sent.log.
package com.brinevia.stubs.discordsrv;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/** sent.log lines: "HH:mm:ss #channel (id) text", line breaks in the text written as \n. */
public final class Outbox {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Outbox() { }

    public static synchronized void write(TextChannel channel, String text) {
        DiscordSRV srv = DiscordSRV.getPlugin();
        if (srv == null || channel == null) return;
        String line = LocalTime.now().format(TIME) + " #" + channel.getName() + " (" + channel.getId() + ") "
                + text.replace("\n", "\\n") + System.lineSeparator();
        try {
            Path log = srv.getDataFolder().toPath().resolve("sent.log");
            Files.writeString(log, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            srv.getLogger().warning("Couldn't write sent.log: " + e.getMessage());
        }
    }
}
