/*
 * Exercises the periodic pull of pull.json from the site. Listed actions are run once and
 * acknowledged. A newer plugin version is announced in the log and to an operator who joins. The
 * site's resource pack is downloaded, cached and registered with the BrineviaAssets service. A
 * changed bootId makes the plugin resend its feeds. Log lines are gathered through the host
 * server's onLog hook and matched by waitFor.
 */
package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinevia.api.BrineviaAssets;
import com.brinevia.stubs.host.HostServer;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PullTest {

    /**
     * A copy-on-write list, because the log callback adds lines while waitFor streams over them.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    @Test
    void actionsRunOnceTheUpdateIsToldThePackHandedOnAndFeedsResentAfterTheSiteRestarts() throws Exception {
        try (Stage stage = new Stage("ebk_abcdefgh12", "EnderAssets", "EnderMap")) {
            // A 15-second interval lets a later pull, which sees the changed bootId, land inside
            // waitFor's 40-second window.
            stage.setting("pull-interval-seconds", 15);
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // Builds a minimal pack zip in memory that holds only pack.mcmeta.
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("pack.mcmeta"));
                out.write("{\"pack\":{\"pack_format\":46,\"description\":\"site\"}}".getBytes(StandardCharsets.UTF_8));
            }
            Files.createDirectories(stage.site.resolve("files"));
            Files.write(stage.site.resolve("files/pack.zip"), zip.toByteArray());
            // The pack URL is built from the same api-base the plugin reads from its config, so it
            // points at the site's files directory.
            String base = YamlConfiguration.loadConfiguration(stage.root.resolve("plugins/BrineVia/config.yml").toFile())
                    .getString("api-base");
            // The hex SHA-1 of exactly the zip bytes written to files/pack.zip is sent beside the
            // URL.
            String pack = "\"resourcePack\":{\"url\":\"" + base + "/files/pack.zip\",\"sha1\":\""
                    + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip.toByteArray())) + "\"}";
            // Action a1 is listed twice on purpose; the assertion below expects its command to run
            // only once.
            Files.writeString(stage.site.resolve("pull.json"), "{\"bootId\":\"one\",\"pluginVersion\":\"0.16.10\"," + pack
                    + ",\"actions\":[{\"id\":\"a1\",\"command\":\"say hello from the site\"},"
                    + "{\"id\":\"a1\",\"command\":\"say hello from the site\"}]}");
            stage.start();
            ((HostServer) Bukkit.getServer()).onLog(log::add);

            assertTrue(stage.post("actions/ack", 0).getAsJsonArray("ids").contains(new JsonPrimitive("a1")));
            // Exactly one hello line in the log shows that the repeated id ran only once.
            assertEquals(1, log.stream().filter(l -> l.endsWith("] hello from the site")).count(), String.join("\n", log));
            // The site reports 0.16.10 while the server runs 0.16.0, which brings the update
            // notice.
            waitFor("\\[BrineVia\\] BrineVia 0\\.16\\.10 is out \\(this server runs 0\\.16\\.0\\)");
            // A player joining with op must get the same notice in chat.
            stage.console("join Olivia op");
            waitFor("\\[Olivia\\] <- \\[BrineVia\\] BrineVia 0\\.16\\.10 is out");

            waitFor("\\[EnderMap\\] Took the site's resource pack");
            // The path is made absolute so it can be compared with the paths the assets service
            // returns.
            Path cached = stage.root.resolve("plugins/BrineVia/data/cache/site-pack.zip").toAbsolutePath();
            BrineviaAssets assets = Bukkit.getServicesManager().load(BrineviaAssets.class);
            // Polls for up to 30 seconds until the cached pack appears among the sources, then
            // expects it to be the only one.
            long until = System.currentTimeMillis() + 30_000;
            while (!assets.sources().contains(cached) && System.currentTimeMillis() < until) Thread.sleep(100);
            assertEquals(List.of(cached), assets.sources());

            // the site restarts: the stored status goes out again
            Files.writeString(stage.site.resolve("pull.json"), "{\"bootId\":\"two\",\"resendWithinSeconds\":1," + pack + "}");
            // Only the bootId changing from one to two marks a restart, and that brings the
            // resend.
            waitFor("\\[BrineVia\\] Resent \\d+ feeds to BrineVia");
        }
    }

    /** Waits up to 40 seconds for a logged line that matches. */
    private void waitFor(String regex) throws InterruptedException {
        // Scans the whole log on each pass, so a line logged before the call still counts.
        Pattern pattern = Pattern.compile(regex);
        long until = System.currentTimeMillis() + 40_000;
        while (log.stream().noneMatch(l -> pattern.matcher(l).find())) {
            if (System.currentTimeMillis() > until) throw new AssertionError("No " + regex + " in:\n" + String.join("\n", log));
            Thread.sleep(100);
        }
    }
}
