/*
 * Keeps the one set of drawing assets for the server and publishes it as a Bukkit service. start
 * registers the service and prepares the drop-in and blueprints folders. It moves old blueprints
 * across, then on a background task settles the client jar, builds the reader and completes ready.
 * rebuild is the only place the jar and the packs are joined into sources, fingerprinted and
 * opened as a new AssetReader; the site pack, reload and adoptLegacy all lead to it, and it tells
 * onChange listeners after the swap. The volatile fields are written by those background tasks and
 * read from any thread through the getters.
 */
package com.brinevia.plugin.assets;

import com.brinevia.api.BrineviaAssets;
import com.brinevia.render.AssetReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class AssetsModule implements BrineviaAssets {

    private final JavaPlugin plugin;
    /**
     * Caches a pack under the data folder's cache directory; while it holds one, packsNow uses
     * that pack and nothing else.
     */
    private final SitePack sitePack;

    /**
     * Completed once, by the first background scan that start schedules, and never completed if
     * start is not called.
     */
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    /**
     * Copy-on-write so listeners can be added from any thread while rebuild iterates them without
     * a lock.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private volatile Path clientJar;
    /**
     * Starts with a reason rather than null, so a caller asking before the first scan still gets
     * something printable.
     */
    private volatile String whyNoClientJar = "BrineVia hasn't looked for a client jar yet.";
    private volatile AssetReader reader;
    /** The packs other plugins handed over with setPack, by owner. */
    private final java.util.Map<String, Path> handed = new java.util.concurrent.ConcurrentHashMap<>();
    private volatile List<Path> sources = List.of();
    /**
     * Starts empty, and a fingerprint is never empty, so the first rebuild never matches it.
     */
    private volatile String version = "";

    public AssetsModule(JavaPlugin plugin) {
        this.plugin = plugin;
        this.sitePack = new SitePack(plugin.getDataFolder().toPath().resolve("cache"), plugin.getLogger());
    }

    public void start() {
        // Registered before anything is found, so other plugins can hold the service at once and
        // wait on ready for its contents.
        Bukkit.getServicesManager().register(BrineviaAssets.class, this, plugin, ServicePriority.Normal);

        // The folders users drop packs and models into.
        try {
            // A failure here is ignored: droppedIn then reads a missing folder as no packs, and
            // the blueprints move creates its own parent folders.
            Files.createDirectories(dropIns());
            Files.createDirectories(blueprints());
        } catch (IOException ignored) {
        }
        adoptEnderMapBlueprints();

        // Finding or downloading the jar and reading the packs happens off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The jar must be settled before rebuild, which puts clientJar first in sources; ready
            // completes only after both, so code waiting on it sees the reader, and completes even
            // when they fail, so nobody waits for ever.
            try {
                findClientJar();
                rebuild();
            } finally {
                ready.complete(null);
            }
        });
    }

    // ------------------------------------------------------------------ discovery

    private FileConfiguration config() {
        return plugin.getConfig();
    }

    /** The jar to draw vanilla textures from, if there is one to have. */
    private void findClientJar() {
        // An explicit path takes precedence over downloading, and downloading happens only when
        // the path is blank and the flag is set.
        String configured = config().getString("assets.client-jar", "");
        Path jar = null;
        try {
            if (configured != null && !configured.isBlank()) {
                jar = resolve(configured);
                if (!Files.isRegularFile(jar)) {
                    whyNoClientJar = "assets.client-jar in BrineVia's config.yml is " + jar
                            + ", which isn't a file.";
                    jar = null;
                }
                // Otherwise that is the jar, whatever version the server believes
                // itself to be on.
            } else if (config().getBoolean("assets.download-client-jar", false)) {
                // Fetched to match this server's version.
                String version = minecraftVersion();
                plugin.getLogger().info("Downloading the Minecraft " + version
                        + " client jar for textures...");
                // ensure returns the cached client-<version>.jar without any network call when
                // that file is already there.
                jar = ClientJar.ensure(plugin.getDataFolder().toPath().resolve("cache"), version);
            } else {
                whyNoClientJar = "No client jar, so vanilla textures can't be drawn (Portraits"
                        + " show the skin and your pack's own art; EnderMap draws nothing)."
                        + " In plugins/Brinevia/config.yml set assets.download-client-jar to true"
                        + " and BrineVia fetches it from Mojang (that is your acceptance of"
                        + " https://aka.ms/MinecraftEULA for it; the server's eula.txt does not cover it),"
                        + " or point assets.client-jar at a client jar you already have. Then restart.";
            }
            // Checked both where it was fetched and where it was pointed at, so a
            // server jar given by configuration is caught too.
            if (jar != null) {
                String wrong = ClientJar.notAClientJar(jar);
                if (wrong != null) {
                    whyNoClientJar = "The client jar " + jar + " can't be used: " + wrong + ".";
                    jar = null;
                }
            }
        } catch (Exception e) {
            // Any failure in resolving the path, downloading or checking ends here, such as an
            // invalid path, an HTTP error or a hash mismatch, and the reason becomes the
            // exception's message.
            whyNoClientJar = "The client jar couldn't be fetched: " + e.getMessage();
            plugin.getLogger().log(java.util.logging.Level.WARNING, whyNoClientJar, e);
            jar = null;
        }
        // The reason is cleared only when a jar survives every check; on any failure the reason
        // set above stays.
        this.clientJar = jar;
        if (jar != null) {
            whyNoClientJar = null;
        }
    }

    /**
     * The Minecraft version this server runs, in the form Mojang names its
     * versions by: the leading numbers of Bukkit's version string, such as
     * "1.21.4" out of "1.21.4-R0.1-SNAPSHOT".
     */
    private static String minecraftVersion() {
        return versionOf(Bukkit.getBukkitVersion());
    }

    public static String versionOf(String bukkitVersion) {
        // Takes leading dot-separated numbers after trimming: "1.21.4-R0.1-SNAPSHOT" gives
        // "1.21.4". With no leading digit, such as "abc", the input comes back unchanged, and null
        // comes back as null.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\d+(?:\\.\\d+)*")
                .matcher(bukkitVersion == null ? "" : bukkitVersion.trim());
        return m.find() ? m.group() : bukkitVersion;
    }

    // ------------------------------------------------------------------ packs

    public void sitePack(String url, String sha1) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // A null or blank url forgets the cached pack, and anything else is fetched against
            // the given SHA-1; a rebuild follows only when SitePack reports a change.
            boolean changed = url == null || url.isBlank() ? sitePack.forget() : sitePack.fetch(url, sha1);
            if (changed) {
                rebuild();
            }
        });
    }

    @Override
    public void setPack(String owner, Path pack) {
        if (pack == null) handed.remove(owner); else handed.put(owner, pack);
        reload();
    }

    public void reload() {
        // Rereads packs and file stamps only; the client jar is not looked for again.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::rebuild);
    }

    /** Rebuild the reader from what is now on disk, if it has changed at all. */
    private synchronized void rebuild() {
        // Synchronized so the start scan, site pack changes, reloads and adoptLegacy never build
        // readers at the same time.
        List<Path> packs = packsNow();
        List<Path> next = new ArrayList<>();
        if (clientJar != null) {
            next.add(clientJar);
        }
        next.addAll(packs);

        // Built from paths, sizes and modification times, so touching any file in a pack changes
        // it even when the list of sources is the same.
        String v = fingerprint(next);
        // With no sources the reader stays null, so this never returns early then, and listeners
        // are told again on each rebuild.
        if (v.equals(version) && reader != null) {
            return;
        }

        AssetReader old = reader;
        try {
            // With neither a jar nor packs the reader becomes null, which reader() hands on as is.
            reader = (clientJar == null && packs.isEmpty()) ? null : new AssetReader(next);
        } catch (IOException e) {
            plugin.getLogger().log(java.util.logging.Level.WARNING,
                    "Couldn't open the assets to draw with: " + e.getMessage(), e);
            // The assignment above never happened, so the old reader, sources and version all
            // stay, and the next rebuild tries again because the version still differs.
            return;
        }
        // Set only after the reader opened, so a failed open never leaves sources describing a
        // reader that does not exist.
        sources = List.copyOf(next);
        version = v;
        if (old != null) {
            // A read may still be in flight on the old one, so it is closed a
            // minute later rather than now.
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                try { old.close(); } catch (IOException ignored) {}
            }, 20L * 60);
        }
        // Listeners run on this background thread after every field is swapped; one that throws is
        // logged and the rest still run.
        for (Runnable r : listeners) {
            try {
                r.run();
            } catch (RuntimeException e) {
                plugin.getLogger().log(java.util.logging.Level.WARNING, "An assets listener failed", e);
            }
        }
    }

    /**
     * The site's pack alone when there is one, else the packs handed over; otherwise the dropped-in packs,
     * then the configured ones that exist.
     */
    private List<Path> packsNow() {
        // With a site pack cached this gives just [site]; else the handed packs by owner; otherwise the sorted drop-ins, such as
        // a.zip and folder b, then configured packs in config order, leaving out any that don't
        // exist.
        List<Path> out = new ArrayList<>();
        Path site = sitePack.cached();
        if (site != null) {
            out.add(site);
            return out;
        }
        // Packs handed over by other plugins stand in for the site's pack the same way.
        out.addAll(new java.util.TreeMap<>(handed).values());
        if (!out.isEmpty()) return out;
        out.addAll(droppedIn());
        for (String p : config().getStringList("assets.resource-packs")) {
            Path f = resolve(p);
            if (Files.exists(f)) {
                out.add(f);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ blueprints

    /** The folder EnderMap and Portraits both read ModelEngine models from. */
    @Override
    public Path blueprints() {
        return plugin.getDataFolder().toPath().resolve("blueprints");
    }

    /**
     * Moves the files in EnderMap's old blueprints folder into ours, leaving
     * any that ours already has, and removes the folders left empty.
     */
    private void adoptEnderMapBlueprints() {
        // The sibling of this plugin's data folder, so plugins/Brinevia gives
        // plugins/EnderMap/blueprints.
        Path old = plugin.getDataFolder().toPath().resolveSibling("EnderMap").resolve("blueprints");
        if (!Files.isDirectory(old)) {
            return;
        }
        Path to = blueprints();
        int moved = 0;
        List<Path> clashes = new ArrayList<>();
        try (java.util.stream.Stream<Path> walk = Files.walk(old)) {
            // The walk is collected into a list before any move, so moving files does not disturb
            // the walk.
            for (Path f : walk.filter(Files::isRegularFile).toList()) {
                // Keeps subfolders: old/sub/m.bbmodel goes to blueprints/sub/m.bbmodel.
                Path dest = to.resolve(old.relativize(f).toString());
                if (Files.exists(dest)) {
                    // One of the same name is already here; which to keep is
                    // left to the user and reported below.
                    clashes.add(old.relativize(f));
                    continue;
                }
                Files.createDirectories(dest.getParent());
                Files.move(f, dest);
                moved++;
            }
            // Leaving the emptied folders behind would read as two homes
            // for the models.
            try (java.util.stream.Stream<Path> dirs = Files.walk(old)) {
                // Reverse order puts children before their parents, so a folder emptied by
                // deleting its subfolder is deleted too, up to the old root itself.
                for (Path d : dirs.filter(Files::isDirectory).sorted(java.util.Comparator.reverseOrder()).toList()) {
                    try (java.util.stream.Stream<Path> in = Files.list(d)) {
                        if (in.findAny().isEmpty()) Files.delete(d);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException stops the move partway; the files moved and the clashes found so far
            // are still reported below.
            plugin.getLogger().log(java.util.logging.Level.WARNING,
                    "Couldn't move EnderMap's blueprints into plugins/Brinevia/blueprints/: " + e, e);
        }
        if (moved > 0) {
            plugin.getLogger().info("Moved " + moved + " file(s) from plugins/EnderMap/blueprints/"
                    + " to plugins/Brinevia/blueprints/, where EnderMap and Portraits both read"
                    + " ModelEngine models from now on.");
        }
        if (!clashes.isEmpty()) {
            plugin.getLogger().warning("Left " + clashes.size() + " file(s) in plugins/EnderMap/blueprints/ because"
                    + " plugins/Brinevia/blueprints/ already has one by the same name ("
                    + clashes.get(0) + (clashes.size() > 1 ? ", ..." : "") + ")."
                    + " BrineVia's is the one used; delete whichever you don't want.");
        }
    }

    // ------------------------------------------------------------------ drop-ins

    private Path dropIns() {
        return plugin.getDataFolder().toPath().resolve("resourcepacks");
    }

    private List<Path> droppedIn() {
        try (java.util.stream.Stream<Path> entries = Files.list(dropIns())) {
            // Only folders and names ending in .zip, in any case; sorting by path keeps the
            // layering and the fingerprint stable from one run to the next.
            return entries
                    .filter(f -> Files.isDirectory(f)
                            || f.getFileName().toString().toLowerCase(java.util.Locale.ROOT).endsWith(".zip"))
                    .sorted()
                    .toList();
        } catch (IOException e) {
            // A missing or unreadable folder counts as no drop-ins.
            return List.of();
        }
    }

    /** Relative paths resolve inside the data folder. */
    private Path resolve(String p) {
        Path path = Path.of(p);
        // Absolute paths are kept as given; "packs/x.zip" becomes <data folder>/packs/x.zip,
        // normalized so a "../" collapses.
        return path.isAbsolute() ? path : plugin.getDataFolder().toPath().resolve(path).normalize();
    }

    private static String fingerprint(List<Path> paths) {
        try {
            // Feeds each source's path, then path|size|mtime for every regular file under it in
            // sorted order, and keeps the first 16 hex digits.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for (Path p : paths) {
                md.update(p.toString().getBytes());
                // Size and mtime rather than bytes, so the client jar isn't read
                // in full every time.
                try (java.util.stream.Stream<Path> walk = Files.isDirectory(p) ? Files.walk(p) : java.util.stream.Stream.of(p)) {
                for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                    md.update((f + "|" + Files.size(f) + "|" + Files.getLastModifiedTime(f).toMillis()).getBytes());
                }
                } catch (IOException ignored) {}
            }
            return HexFormat.of().formatHex(md.digest()).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            // This fallback hashes only the path list, so changes inside the files would not show.
            return Integer.toHexString(paths.hashCode());
        }
    }

    // ------------------------------------------------------------------ BrineviaAssets

    @Override public CompletableFuture<Void> ready() { return ready; }
    @Override public Path clientJar() { return clientJar; }
    @Override public String whyNoClientJar() { return whyNoClientJar; }

    /** The packs themselves; {@link #sources()} has the jar first. */
    @Override public List<Path> packs() {
        List<Path> s = sources;
        // Drops the first entry when it is the jar, which rebuild puts there whenever clientJar is
        // set.
        return s.isEmpty() || !s.getFirst().equals(clientJar) ? s : s.subList(1, s.size());
    }

    @Override public List<Path> sources() { return sources; }
    @Override public AssetReader reader() { return reader; }
    @Override public String version() { return version; }
    @Override public void onChange(Runnable listener) { listeners.add(listener); }

    @Override
    public void adoptLegacy(String legacyJar, boolean legacyDownload, List<Path> legacyPacks) {
        FileConfiguration c = config();
        boolean changed = false;
        // True only when config.yml has neither a jar path nor downloading set; the legacy path is
        // then preferred over the legacy download flag.
        boolean noJar = c.getString("assets.client-jar", "").isBlank()
                && !c.getBoolean("assets.download-client-jar", false);
        if (noJar && legacyJar != null && !legacyJar.isBlank()) {
            c.set("assets.client-jar", legacyJar);
            changed = true;
        } else if (noJar && legacyDownload) {
            c.set("assets.download-client-jar", true);
            changed = true;
        }
        // Only when the user has set none of their own.
        if (legacyPacks != null && !legacyPacks.isEmpty()
                && c.getStringList("assets.resource-packs").isEmpty()) {
            c.set("assets.resource-packs", legacyPacks.stream()
                    .map(p -> p.toAbsolutePath().toString()).toList());
            changed = true;
        }
        if (!changed) {
            // Nothing changed, so nothing is saved or scanned again.
            return;
        }
        plugin.saveConfig();
        plugin.getLogger().info("Took EnderMap's client jar and resource pack settings into"
                + " BrineVia's config.yml (assets:), which is where they live now."
                + " EnderMap's own are no longer read.");
        // A jar already found is kept; otherwise look again with the new settings.
        if (clientJar == null) findClientJar();
        rebuild();
    }
}
