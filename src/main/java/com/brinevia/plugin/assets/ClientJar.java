/*
 * Downloads the vanilla client jar for one version and tells a usable client jar from other zip
 * files. ensure reads the version list from the version manifest, finds the entry for the version
 * and takes the jar's URL and SHA-1 from that version's JSON. It downloads to a .part file, checks
 * the hash and only then moves the file to the name the cache is checked by. notAClientJar looks
 * only at entry names. Nothing is shared between calls: each ensure builds its own HttpClient.
 */
package com.brinevia.plugin.assets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Downloads the Minecraft client jar so vanilla textures can be extracted from it,
 * verified against the SHA-1 Mojang publishes.
 *
 * <p>It fetches {@code version_manifest_v2.json}, follows the link to that
 * version's own JSON, and takes the URL out of {@code downloads.client}. The jar
 * ends up in the cache directory it is given.
 */
public final class ClientJar {

    /** Mojang's list of Minecraft versions. */
    private static final String MANIFEST =
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    private ClientJar() {}

    /** The jar for {@code version}, downloading it if it is not already in the cache. */
    public static java.nio.file.Path ensure(java.nio.file.Path cacheDir, String version)
            throws IOException, InterruptedException {
        // A jar already in the cache is used as it is.
        java.nio.file.Path target = cacheDir.resolve("client-" + version + ".jar");
        // A cache hit goes by the file name alone; the hash is not checked again.
        if (java.nio.file.Files.isRegularFile(target)) return target;

        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        JsonObject manifest = getJson(http, MANIFEST);
        String versionUrl = null;
        // There is no break, so if an id appeared twice the last entry's URL would be taken.
        for (JsonElement v : manifest.getAsJsonArray("versions")) {
            if (v.getAsJsonObject().get("id").getAsString().equals(version)) {
                versionUrl = v.getAsJsonObject().get("url").getAsString();
            }
        }
        if (versionUrl == null) throw new IOException("Minecraft version " + version + " not in Mojang's manifest");

        JsonObject client = getJson(http, versionUrl).getAsJsonObject("downloads").getAsJsonObject("client");
        String jarUrl = client.get("url").getAsString();
        // Without a published sha1 the download is kept unchecked.
        String want = client.has("sha1") ? client.get("sha1").getAsString() : null;

        java.nio.file.Files.createDirectories(cacheDir);
        // Writing to .part means an interrupted download never sits under the target name, which
        // an existing-file check trusts on the next call.
        java.nio.file.Path tmp = cacheDir.resolve(target.getFileName() + ".part");
        http.send(HttpRequest.newBuilder(java.net.URI.create(jarUrl)).build(),
                HttpResponse.BodyHandlers.ofFile(tmp));

        if (want != null) {
            String got = sha1(tmp);
            // Compared ignoring case, since HexFormat gives lowercase and the published hash may
            // differ in case.
            if (!want.equalsIgnoreCase(got)) {
                java.nio.file.Files.deleteIfExists(tmp);
                throw new IOException("The client jar downloaded from " + jarUrl
                        + " is not the file Mojang lists for " + version + " (expected SHA-1 " + want
                        + ", got " + got + "). Nothing was kept.");
            }
        }
        // Replaces a target that appeared meanwhile instead of failing.
        java.nio.file.Files.move(tmp, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    private static String sha1(java.nio.file.Path f) throws IOException {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            try (java.io.InputStream in = java.nio.file.Files.newInputStream(f)) {
                // Streams the file in 64 KiB chunks rather than loading it whole.
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            return java.util.HexFormat.of().formatHex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            // Skipping the check would be a choice to take the file on trust.
            throw new IOException("no SHA-1 in this JVM, so the download cannot be checked", e);
        }
    }

    /** Null if this is a jar that can be drawn from, otherwise why not. */
    public static String notAClientJar(java.nio.file.Path jar) {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(jar.toFile())) {
            // Any entry under the vanilla texture path is enough to accept the file.
            boolean textures = zip.stream().anyMatch(e -> e.getName().startsWith("assets/minecraft/textures/"));
            if (textures) return null;
            // Entries a server jar has and a client jar doesn't.
            return zip.getEntry("META-INF/versions.list") != null
                    || zip.getEntry("META-INF/main-class") != null
                    ? "that looks like a Minecraft server jar — it has no textures in it."
                    + " Drawing needs the client jar, which the launcher puts in"
                    + " versions/<version>/<version>.jar"
                    : "it has no assets/minecraft/textures in it, so it is not a Minecraft client jar";
        } catch (IOException e) {
            // A missing file or one that is not a zip gets this message.
            return "it could not be read as a jar (" + e + ")";
        }
    }

    private static JsonObject getJson(HttpClient http, String url) throws IOException, InterruptedException {
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(java.net.URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
        // The client follows redirects, so only a final status other than 200 fails here.
        if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode() + " from " + url);
        return com.google.gson.JsonParser.parseString(r.body()).getAsJsonObject();
    }
}
