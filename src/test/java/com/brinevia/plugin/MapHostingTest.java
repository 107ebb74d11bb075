/*
 * Runs the server with EnderMap present and follows a map tile through hosting. A tile written to
 * the map's tile folder is uploaded to the site. After the local file is deleted, the tile is
 * still served back through the map URL the plugin logs. status.json must report the viewer and
 * the site address. A second test starts with an ingest key the site rejects and expects a warning
 * in the log.
 */
package com.brinevia.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class MapHostingTest {

    @Test
    void carriesTheMapsTilesAndViewersThroughTheTunnel() throws Exception {
        try (Stage stage = new Stage("ebk_abcdefgh12", "EnderMap")) {
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            // A real 16×16 JPEG is written so that the served bytes can be compared exactly later.
            ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
            // The world, 0, 1 and -2 parts of this path reappear as the tab-separated fields
            // awaited in the site's lines.log.
            Path tile = Files.createDirectories(stage.root.resolve("plugins/EnderMap/tiles/world/0")).resolve("1_-2.jpg");
            Files.write(tile, jpg.toByteArray());
            stage.start();

            String live = stage.await("The map is live on BrineVia: ");
            String map = live.substring(live.indexOf("http://"));
            stage.awaitSite("map/lines.log", "\ttile\tworld\t0\t1\t-2$");
            Path stored = stage.site.resolve("map/tiles/world/0/1_-2.jpg");
            // Polls for up to 30 seconds until the stored copy is at least as large as the source,
            // so the upload has finished before the local tile is removed.
            for (long until = System.currentTimeMillis() + 30_000;
                 (!Files.exists(stored) || Files.size(stored) < jpg.size()) && System.currentTimeMillis() < until; ) {
                Thread.sleep(100);
            }
            // gone from the server, the tile is fetched back from the site's store
            Files.delete(tile);
            HttpResponse<byte[]> back = get(map + "tiles/world/0/1_-2.jpg");
            assertEquals(200, back.statusCode());
            assertArrayEquals(jpg.toByteArray(), back.body());
            String status = new String(get(map + "status.json").body());
            // The site address expected is the map URL with /map/ cut out, and exactly one viewer
            // must be counted.
            assertTrue(status.contains("\"viewers\":1") && status.contains("\"site\":\"" + map.replace("/map/", "") + "\""),
                    status);
        }
    }

    @Test
    void saysWhenTheSiteRefusesTheKey() throws Exception {
        try (Stage stage = new Stage("ebk_abcdefgh12", "EnderMap")) {
            // Setting ingest-key after the stage is built makes the plugin send a key the site
            // does not accept.
            stage.setting("ingest-key", "ebk_someoneelse9");
            stage.start();
            stage.await("WARN\\] \\[BrineVia\\] BrineVia didn't accept the ingest key for the map");
        }
    }

    private static HttpResponse<byte[]> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }
}
