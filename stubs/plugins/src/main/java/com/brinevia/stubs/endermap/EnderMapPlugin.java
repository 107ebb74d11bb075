// Stand-in for the EnderMap plug-in: a map of tile pictures in plugins/EnderMap/tiles/, hosted on the site through hostedBridge().
package com.brinevia.stubs.endermap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.LongFunction;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The map is the JPEG tiles an operator puts in tiles/&lt;world&gt;/&lt;level&gt;/&lt;tx&gt;_&lt;tz&gt;.jpg.
 * Every five seconds new or changed tiles are fed to the link as lines
 * "&lt;millis&gt;\ttile\t&lt;world&gt;\t&lt;level&gt;\t&lt;tx&gt;\t&lt;tz&gt;" and, while the site stores them, put there.
 * Relayed viewer requests are answered: "/" lists the tiles, "/tiles/…" gives one (from here, else
 * from the site's store), "/status.json" tells viewers, consent, site and pack. The site's resource
 * pack is downloaded to pack.zip and checked against its SHA-1.
 */
public final class EnderMapPlugin extends JavaPlugin {

    private volatile Map<String, Object> hooks;
    private volatile int viewers;
    private volatile Collection<String> consent = List.of();
    private volatile String site = "";
    private volatile String packSha1 = "";
    /** When the last scan fed and stored tiles. */
    private long fed;
    private long stored;

    @Override
    public void onEnable() {
        getServer().getScheduler().runTaskTimerAsynchronously(this, this::scan, 100L, 100L);
    }

    /** What the hosting link reads: protocol 1 and the calls between the map and the link. */
    public Map<String, Object> hostedBridge() {
        Map<String, Object> bridge = new HashMap<>();
        bridge.put("protocol", 1);
        bridge.put("version", getDescription().getVersion());
        bridge.put("assets", (Supplier<String>) () -> packSha1);
        bridge.put("answer", (Function<String, Map<String, Object>>) this::answer);
        bridge.put("changedSince", (LongFunction<List<String>>) this::changedSince);
        bridge.put("viewers", (IntConsumer) n -> viewers = n);
        bridge.put("consent", (Consumer<Collection<String>>) uuids -> consent = List.copyOf(uuids));
        bridge.put("site", (Consumer<String>) url -> site = url);
        bridge.put("attach", (Consumer<Map<String, Object>>) h -> hooks = h);
        bridge.put("detach", (Runnable) () -> hooks = null);
        bridge.put("sitePack", (Consumer<Map<String, Object>>) this::sitePack);
        return bridge;
    }

    private Path tiles() {
        return getDataFolder().toPath().resolve("tiles");
    }

    /**
     * Feeds the tiles changed since the last scan, and puts on the site those changed since the
     * last scan it stored, so tiles made while it stored nothing go up once it does.
     */
    @SuppressWarnings("unchecked")
    private synchronized void scan() {
        Map<String, Object> h = hooks;
        if (h == null) return;
        long now = System.currentTimeMillis();
        for (Path tile : tilesChangedSince(fed)) ((Consumer<String>) h.get("feed")).accept(line(tile));
        fed = now;
        if (!((BooleanSupplier) h.get("stores")).getAsBoolean()) return;
        for (Path tile : tilesChangedSince(stored)) {
            try {
                Map<String, Object> answer = ((BiFunction<Map<String, Object>, byte[], CompletableFuture<Map<String, Object>>>)
                        h.get("put")).apply(where(tile), Files.readAllBytes(tile)).join();
                if (!Boolean.TRUE.equals(answer.get("ok"))) {
                    getLogger().warning("The site didn't store " + tiles().relativize(tile) + ": " + answer);
                }
            } catch (IOException e) {
                getLogger().warning("Couldn't read " + tile + ": " + e);
            }
        }
        stored = now;
    }

    private List<String> changedSince(long since) {
        List<String> lines = new ArrayList<>();
        for (Path tile : tilesChangedSince(since)) lines.add(line(tile));
        return lines;
    }

    private List<Path> tilesChangedSince(long since) {
        if (!Files.isDirectory(tiles())) return List.of();
        try (Stream<Path> all = Files.walk(tiles())) {
            return all.filter(p -> p.getFileName().toString().matches("-?\\d+_-?\\d+\\.jpg"))
                    .filter(p -> tiles().relativize(p).getNameCount() == 3)
                    .filter(p -> p.toFile().lastModified() > since).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    private String line(Path tile) {
        Map<String, Object> w = where(tile);
        return tile.toFile().lastModified() + "\ttile\t" + w.get("world") + "\t" + w.get("level")
                + "\t" + w.get("tx") + "\t" + w.get("tz");
    }

    /** world, level, tx and tz of tiles/world/level/tx_tz.jpg. */
    private Map<String, Object> where(Path tile) {
        Path rel = tiles().relativize(tile);
        String[] xz = rel.getFileName().toString().replace(".jpg", "").split("_");
        return Map.of("world", rel.getName(0).toString(), "level", Integer.parseInt(rel.getName(1).toString()),
                "tx", Integer.parseInt(xz[0]), "tz", Integer.parseInt(xz[1]));
    }

    /** A viewer's request, relayed from the site. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> answer(String path) {
        String bare = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        if (bare.equals("/") || bare.equals("/index.html")) {
            StringBuilder page = new StringBuilder("<!doctype html><title>Map</title><h1>Map</h1><ul>");
            for (Path tile : tilesChangedSince(0)) {
                String rel = tiles().relativize(tile).toString().replace('\\', '/');
                page.append("<li><a href=\"tiles/").append(rel).append("\">").append(rel).append("</a>");
            }
            return page(200, "text/html; charset=utf-8", page.append("</ul>").toString().getBytes(StandardCharsets.UTF_8));
        }
        if (bare.equals("/status.json")) {
            String json = "{\"viewers\":" + viewers + ",\"consent\":" + consent.size() + ",\"site\":\""
                    + site.replace("\"", "") + "\",\"pack\":\"" + packSha1 + "\"}";
            return page(200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
        if (bare.startsWith("/tiles/")) {
            Path tile = tiles().resolve(bare.substring("/tiles/".length())).normalize();
            if (!tile.startsWith(tiles()) || tiles().relativize(tile).getNameCount() != 3) return page(404, "text/plain", new byte[0]);
            try {
                if (Files.isRegularFile(tile)) return page(200, "image/jpeg", Files.readAllBytes(tile));
                Map<String, Object> h = hooks;
                byte[] stored = h == null ? null
                        : ((Function<Map<String, Object>, CompletableFuture<byte[]>>) h.get("get")).apply(where(tile)).join();
                if (stored != null) return page(200, "image/jpeg", stored);
            } catch (IOException | RuntimeException e) {
                getLogger().fine("Couldn't give " + bare + ": " + e);
            }
        }
        return page(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> page(int status, String type, byte[] body) {
        return Map.of("status", status, "type", type, "body", body, "cache", "no-cache");
    }

    /** The site's resource pack: downloaded to pack.zip and checked; an empty map drops it. */
    private void sitePack(Map<String, Object> pack) {
        Path zip = getDataFolder().toPath().resolve("pack.zip");
        Object url = pack.get("url");
        if (url == null || url.toString().isEmpty()) {
            packSha1 = "";
            try {
                Files.deleteIfExists(zip);
            } catch (IOException ignored) {
            }
            return;
        }
        String sha1 = String.valueOf(pack.getOrDefault("sha1", ""));
        Thread.ofVirtual().start(() -> {
            try (InputStream in = URI.create(url.toString()).toURL().openStream()) {
                byte[] bytes = in.readAllBytes();
                String got = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
                if (!sha1.isEmpty() && !sha1.equalsIgnoreCase(got)) {
                    getLogger().warning("The site's resource pack doesn't match its SHA-1; kept the one before.");
                    return;
                }
                Files.createDirectories(zip.getParent());
                Path part = zip.resolveSibling("pack.zip.part");
                Files.write(part, bytes);
                Files.move(part, zip, StandardCopyOption.REPLACE_EXISTING);
                packSha1 = got;
                getLogger().info("Took the site's resource pack (" + bytes.length / 1024 + " KB).");
            } catch (Exception e) {
                getLogger().warning("Couldn't download the site's resource pack: " + e);
            }
        });
    }
}
