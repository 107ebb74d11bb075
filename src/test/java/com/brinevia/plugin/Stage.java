/*
 * A stand-in server with the plug-in for the tests: a temporary root whose plugins/BrineVia/config.yml
 * is the plug-in's own with api-base pointed at a site stand-in on this machine, the plug-in loaded
 * from target/classes and the stand-in plug-ins asked for from their descriptor folders.
 */
package com.brinevia.plugin;

import com.brinevia.stubs.host.HostServer;
import com.brinevia.stubs.site.SiteServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Made with the ingest key (or null for none) and the names of the stand-in plug-ins to load;
 * files may be put in {@link #root} and {@link #site} and settings changed before {@link #start}.
 */
final class Stage implements AutoCloseable {

    /** The server's folder: plugins/, world/, usercache.json, ... */
    final Path root;
    /** The site stand-in's folder: key.txt, pull.json, posts/, ... */
    final Path site;
    private final SiteServer siteServer;
    private final HostServer host;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /** Where {@link #await} starts looking: the first line logged after the last console line began. */
    private volatile int from;

    Stage(String key, String... plugins) throws IOException {
        root = Files.createTempDirectory("brinevia-stage");
        site = Files.createDirectories(root.resolve("site"));
        Files.writeString(site.resolve("key.txt"), key == null ? "" : key, StandardCharsets.UTF_8);
        siteServer = new SiteServer(site, 0);
        siteServer.start();
        Path config = Files.createDirectories(root.resolve("plugins/BrineVia")).resolve("config.yml");
        Files.copy(Path.of("target/classes/config.yml"), config);
        setting("api-base", "http://127.0.0.1:" + siteServer.port());
        if (key != null) setting("ingest-key", key);
        host = new HostServer(root);
        host.onLog(lines::add);
        host.addPlugin(Path.of("target/classes"));
        for (String name : plugins) host.addPlugin(Path.of("stubs/plugins/descriptors", name).toAbsolutePath());
    }

    /** The site stand-in's port on this machine. */
    int port() {
        return siteServer.port();
    }

    /** Sets one setting of the plug-in's config.yml, its comments kept. */
    void setting(String path, Object value) throws IOException {
        Path file = root.resolve("plugins/BrineVia/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.toFile());
        config.set(path, value);
        config.save(file.toFile());
    }

    /** Writes a file under a folder, making its folders; in JSON, ' stands for ". */
    static void put(Path root, String path, String text) throws IOException {
        Path f = root.resolve(path);
        Files.createDirectories(f.getParent());
        Files.writeString(f, path.matches(".*\\.(json|mcmeta|bbmodel)") ? text.replace('\'', '"') : text);
    }

    Stage start() throws Exception {
        host.start();
        return this;
    }

    /** Runs a console line (a command, or a verb such as "join Steve") and waits for it. */
    void console(String line) {
        from = lines.size();
        host.console(line);
    }

    /** The first line logged since the last console line began that matches, waiting up to 15 seconds. */
    String await(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long until = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < until) {
            for (String line : lines.subList(Math.min(from, lines.size()), lines.size())) {
                if (pattern.matcher(line).find()) return line;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No line matching " + regex + " in:\n" + String.join("\n", lines));
    }

    /**
     * The first line that matches in the site's files whose path ends with {@code name} (a post
     * such as "_api_ingest_chat.json", "answers.jsonl", "map/lines.log"), waiting up to 30 seconds.
     */
    String awaitSite(String name, String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long until = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < until) {
            try (Stream<Path> files = Files.walk(site)) {
                for (Path file : files.filter(p -> p.toString().endsWith(name)).sorted().toList()) {
                    for (String line : new String(Files.readAllBytes(file), StandardCharsets.UTF_8).split("\n")) {
                        if (pattern.matcher(line).find()) return line;
                    }
                }
            } catch (IOException | RuntimeException beingWritten) {
                // read again shortly
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No line matching " + regex + " in the site's *" + name);
    }

    /** The n-th (from 0) body the site received on /api/ingest/{path}, waiting up to 60 seconds. */
    com.google.gson.JsonObject post(String path, int n) throws Exception {
        String suffix = "-" + ("/api/ingest/" + path).replace('/', '_') + ".json";
        long until = System.currentTimeMillis() + 60_000;
        do {
            try (Stream<Path> posts = Files.list(site.resolve("posts"))) {
                List<Path> found = posts.filter(p -> p.getFileName().toString().endsWith(suffix))
                        .sorted(Comparator.comparingInt(p -> Integer.parseInt(p.getFileName().toString().split("-")[0]))).toList();
                if (found.size() > n) return com.google.gson.JsonParser.parseString(Files.readString(found.get(n))).getAsJsonObject();
            } catch (RuntimeException beingWritten) {
                // read again shortly
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < until);
        throw new AssertionError("No post " + n + " to " + path + " in:\n" + String.join("\n", lines));
    }

    @Override
    public void close() throws IOException {
        try {
            host.stop();
        } finally {
            siteServer.stop();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(p);
            }
        }
    }
}
