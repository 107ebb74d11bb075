/*
 * Moves a fixed set of working files and folders from the plugin folder into its data subfolder,
 * and folds two older sync files into one sync.properties there. prepare creates the subfolder,
 * moves each listed entry whose target is still absent, then calls mergeSyncFiles, which reads
 * both sources through load, writes the merged set and deletes the sources. Once everything has
 * moved, a later start finds nothing to move and logs nothing. An IOException stops the remaining
 * steps, but the subfolder path is still returned.
 */
package com.brinevia.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Moves BrineVia's own working files from plugins/Brinevia/ into plugins/Brinevia/data/.
 *
 * What couldn't be moved is left where it was.
 */
final class DataFolder {

    /** The subfolder every working file below lives in. */
    static final String NAME = "data";

    /** Working files and directories carried over, by their old name under plugins/Brinevia/. */
    private static final List<String> MOVED =
            List.of("baselines.json", "notified.txt", "applied-actions.txt", "last-sent", "cache");

    private DataFolder() {}

    /**
     * Moves what's moved, if anything remains to move, and says so once in the console.
     *
     * @return data/ itself, created while at it.
     */
    static File prepare(File pluginFolder, Logger log) {
        Path root = pluginFolder.toPath();
        Path data = root.resolve(NAME);
        int moved = 0;
        try {
            Files.createDirectories(data);
            for (String name : MOVED) {
                Path from = root.resolve(name);
                Path to = data.resolve(name);
                // Moving only when the target is absent keeps an entry already in data/ from being
                // overwritten; the old copy then stays where it was.
                if (Files.exists(from) && !Files.exists(to)) {
                    Files.move(from, to);
                    moved++;
                }
            }
            // A merge adds 1 to the count, so it alone is enough to trigger the info line.
            moved += mergeSyncFiles(root, data.resolve("sync.properties"));
        } catch (IOException e) {
            log.warning("Couldn't move BrineVia's own files into plugins/Brinevia/data/ (" + e
                    + "). Whatever wasn't moved is started again: at worst a sync is sent twice.");
        }
        // Logging only when something moved keeps ordinary starts silent after the first
        // migration.
        if (moved > 0) {
            log.info("Moved BrineVia's own files into plugins/Brinevia/data/, next to nothing you need to edit.");
        }
        // Returned even after an IOException, so callers always get the path, though the folder
        // may not exist if createDirectories failed.
        return data.toFile();
    }

    /**
     * Merges players.sync (keys prefixed with "players.") and sync-state.properties into a
     * single sync.properties, unless that already exists. Returns 1 if it merged, else 0.
     */
    private static int mergeSyncFiles(Path root, Path target) throws IOException {
        Path players = root.resolve("players.sync");
        Path punishments = root.resolve("sync-state.properties");
        // Nothing is merged if sync.properties already exists or if neither source exists; with
        // only one source present, the merge still runs and the missing one loads as empty.
        if (Files.exists(target) || (!Files.exists(players) && !Files.exists(punishments))) {
            return 0;
        }
        Properties merged = new Properties();
        Properties p = load(players);
        // Player keys are prefixed, so key "abc" becomes "players.abc".
        for (String k : p.stringPropertyNames()) {
            merged.setProperty("players." + k, p.getProperty(k));
        }
        Properties s = load(punishments);
        // These keys are copied unchanged and set after the player keys, so on an equal key this
        // file's value wins.
        for (String k : s.stringPropertyNames()) {
            merged.setProperty(k, s.getProperty(k));
        }
        try (OutputStream out = Files.newOutputStream(target)) {
            merged.store(out, "BrineVia sync progress \u2014 written by the plugin. "
                    + "Delete it to send everything again.");
        }
        // The sources are deleted only after store has completed without throwing.
        Files.deleteIfExists(players);
        Files.deleteIfExists(punishments);
        return 1;
    }

    /** A file's content; a missing file gives an empty set. */
    private static Properties load(Path file) throws IOException {
        Properties props = new Properties();
        // isRegularFile makes a missing path or a directory give an empty set, not an exception.
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }
}
