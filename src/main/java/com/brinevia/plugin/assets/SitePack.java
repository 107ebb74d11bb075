/*
 * Keeps one downloaded resource pack on disk beside a marker file holding its SHA-1 hex, and
 * fetches a new one only when the announced hash differs or the pack is missing. fetch streams the
 * body into a .part file while hashing it and keeps it only if the hash matches. It then replaces
 * the pack and rewrites the marker, while forget removes both. cached and cachedHash read the same
 * two paths the constructor fixes under the cache directory.
 */
package com.brinevia.plugin.assets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A local copy of the resource pack the site announces, kept together with
 * its SHA-1 hash. A new hash from the site means a new pack, so the pack is
 * fetched again only when the announced hash differs from the one cached here.
 */
public final class SitePack {
  /** Largest pack that is downloaded. */
  private static final int MAX_BYTES = 256 * 1024 * 1024;

  /**
   * Both paths sit in the cache directory: the pack itself, and a text file holding the hex SHA-1
   * of the pack last stored.
   */
  private final Path file, marker;
  private final Logger log;

  public SitePack(Path cacheDir, Logger log) {
    this.file = cacheDir.resolve("site-pack.zip");
    this.marker = cacheDir.resolve("site-pack.sha1");
    this.log = log;
  }

  /** The cached pack, if there is one. */
  public Path cached() { return Files.isRegularFile(file) ? file : null; }

  /**
   * Empty when there is no marker or it cannot be read; fetch rejects a blank hash before calling
   * this, so an empty result never matches and leads to a download.
   */
  private String cachedHash() {
    try { return Files.isRegularFile(marker) ? Files.readString(marker).trim() : ""; }
    catch (IOException e) { return ""; }
  }

  /**
   * Fetch the pack the site announced, if it isn't the one here already.
   * Returns whether a new pack was fetched and stored.
   */
  public boolean fetch(String url, String sha1) {
    if (url == null || url.isBlank() || sha1 == null || sha1.isBlank()) return false;
    // The compare ignores case, so an uppercase announcement of the stored hash counts as the same
    // pack; a missing pack is fetched even when the marker matches.
    if (sha1.equalsIgnoreCase(cachedHash()) && cached() != null) return false;

    // The download goes to a .part sibling first, so a failed or rejected download never replaces
    // the pack already here.
    Path tmp = file.resolveSibling(file.getFileName() + ".part");
    try {
      Files.createDirectories(file.getParent());
      HttpClient http = HttpClient.newBuilder()
          .followRedirects(HttpClient.Redirect.NORMAL)
          .connectTimeout(Duration.ofSeconds(20)).build();
      HttpResponse<InputStream> res = http.send(
          HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(5)).GET().build(),
          HttpResponse.BodyHandlers.ofInputStream());
      if (res.statusCode() != 200) {
        log.warning("The site's resource pack answered " + res.statusCode() + "; keeping the pack already here");
        return false;
      }
      // The hash is computed while streaming, so the body is read once and never held whole in
      // memory.
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      long total = 0;
      try (var in = res.body(); OutputStream out = Files.newOutputStream(tmp)) {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
          total += n;
          // Checked before writing, so the chunk that crosses 268,435,456 bytes is never written,
          // and the catch below deletes the partial file.
          if (total > MAX_BYTES) throw new IOException("resource pack is larger than " + MAX_BYTES + " bytes");
          digest.update(buf, 0, n);
          out.write(buf, 0, n);
        }
      }
      String got = HexFormat.of().formatHex(digest.digest());
      // A mismatch means the download is corrupt or the announced hash is
      // wrong; either way the download is not kept.
      if (!got.equalsIgnoreCase(sha1)) {
        Files.deleteIfExists(tmp);
        log.warning("The site's resource pack did not match the hash the site gave for it; ignoring it");
        return false;
      }
      // The marker is written only after the move, so it never names a pack that was not stored;
      // if writing it fails, the next fetch sees the old hash and downloads again.
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
      Files.writeString(marker, got);
      // Size is shown in whole KB: 3,500,000 bytes shows as 3417 KB.
      log.info("Your site's resource pack has changed, and has been fetched (" + total / 1024
          + " KB). Portraits are drawn with it from now on; EnderMap, if you run it, from its next restart.");
      return true;
    } catch (Exception e) {
      // Any failure, including the size limit and interruption, removes the partial file and
      // leaves the previous pack and marker in place.
      try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
      if (e instanceof InterruptedException) Thread.currentThread().interrupt();
      log.log(Level.WARNING, "Could not fetch the site's resource pack: " + e, e);
      return false;
    }
  }

  /** Drop the cached pack and its hash. Returns whether there was a pack to drop. */
  public boolean forget() {
    // The marker is deleted even when no pack existed; only the pack's presence decides the return
    // value and the log line.
    try {
      boolean had = Files.deleteIfExists(file);
      if (had) log.info("This site no longer hosts a resource pack, so nothing is drawn with it any more.");
      Files.deleteIfExists(marker);
      return had;
    } catch (IOException e) {
      log.log(Level.WARNING, "Could not drop the cached site resource pack", e);
      return false;
    }
  }
}
