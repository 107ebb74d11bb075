/*
 * Keeps the last body sent for each known feed, both in memory and as <feed>.json under
 * "last-sent" in the data folder, so the bodies can be sent again after a restart. Only paths
 * ending in "/" plus one of FEEDS are stored; others are ignored. all reads the disk only while
 * the in-memory cache is still empty, which is after a restart and before any remember.
 */
package com.brinevia.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public final class PayloadStore {

    private static final String[] FEEDS = {"status", "votes", "staff", "mcmmo", "stats", "playtime", "economy"};

    private final File dir;
    private final Logger log;
    private final Map<String, String> cache = new LinkedHashMap<String, String>();

    public PayloadStore(File dataFolder, Logger log) {
        this.dir = new File(dataFolder, "last-sent");
        this.log = log;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            log.warning("Couldn't create " + dir + " — BrineVia won't be able to "
                    + "resend the last payloads after it restarts, and boards will "
                    + "fill in on their own schedule.");
        }
    }

    /**
     * The in-memory copy is updated even when the write to disk fails; that failure is only logged
     * at fine level.
     */
    public void remember(String path, String body) {
        String file = fileNameFor(path);
        if (file == null) {
            return;
        }
        cache.put(path, body);
        try {
            Files.write(new File(dir, file).toPath(), body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.fine("Couldn't store the last " + path + " payload: " + e);
        }
    }

    /**
     * Bodies read from disk are keyed as "/api/ingest/<feed>", whatever prefix they were first
     * sent with.
     */
    public Map<String, String> all() {
        if (!cache.isEmpty()) {
            return new LinkedHashMap<String, String>(cache);
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return cache;
        }
        for (File f : files) {
            String path = pathFor(f.getName());
            if (path == null) {
                continue;
            }
            try {
                cache.put(path, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                log.fine("Couldn't read a stored payload (" + f.getName() + "): " + e);
            }
        }
        return new LinkedHashMap<String, String>(cache);
    }

    /**
     * "/api/ingest/stats" gives "stats.json", and an unknown feed gives null, so it is not stored.
     */
    private static String fileNameFor(String path) {
        String feed = feedOf(path);
        return feed == null ? null : feed + ".json";
    }

    /**
     * "votes.json" gives "/api/ingest/votes", while "foo.json" and files without the .json suffix
     * give null and are skipped.
     */
    private static String pathFor(String fileName) {
        if (!fileName.endsWith(".json")) {
            return null;
        }
        String feed = fileName.substring(0, fileName.length() - ".json".length());
        return feedOf("/api/ingest/" + feed) == null ? null : "/api/ingest/" + feed;
    }

    /**
     * Matches on the path suffix and returns the first match in FEEDS order.
     */
    private static String feedOf(String path) {
        for (String feed : FEEDS) {
            if (path.endsWith("/" + feed)) {
                return feed;
            }
        }
        return null;
    }
}
