/*
 * Keeps a bounded, insertion-ordered set of action ids that is loaded from the data folder once,
 * at construction, and rewritten in full after every record. Callers check hasRun before carrying
 * out an action and call record afterwards. Both methods take the lock on the set, so they see the
 * same contents. The file's line order is the set's order, so the oldest id is still found first
 * after a restart.
 */
package com.brinevia.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Remembers which site actions have already been carried out on this server,
 * so that an action isn't run a second time.
 *
 * The ids are kept in a file in the data folder, one per line, so that they
 * survive a restart. The list is capped at {@link #KEEP} ids; once it is
 * full, the oldest id is dropped to make room for a new one.
 */
public final class ActionLog {

    /** How many past ids the file holds. */
    private static final int KEEP = 1000;

    private final File file;
    private final Logger log;

    /** The ids already run, oldest first. */
    private final Set<String> applied = new LinkedHashSet<String>();

    /**
     * Set after the first failed save and never cleared in this class, so later failures on the
     * same instance stay silent.
     */
    private boolean warnedOnce = false;

    public ActionLog(File dataFolder, Logger log) {
        this.file = new File(dataFolder, "applied-actions.txt");
        this.log = log;
        // load fills the set without taking its lock; it runs here, before the constructor
        // returns.
        load();
    }

    /** Whether this server has already run the given action. */
    public boolean hasRun(String id) {
        synchronized (applied) {
            return applied.contains(id);
        }
    }

    /** Writes an id down once its action has been run. */
    public void record(String id) {
        synchronized (applied) {
            // Adding an id that is already present keeps its old place, so a repeated record
            // doesn't make it count as newer.
            applied.add(id);
            // A loop rather than one removal, because a file loaded with more than KEEP lines is
            // trimmed on the first record: 1005 loaded ids plus a new one drop the six oldest.
            while (applied.size() > KEEP) {
                // The iterator walks the Set in the order things were
                // handed to it.
                applied.remove(applied.iterator().next());
            }

            // Saved while still holding the lock, so two records can't interleave their writes of
            // the whole file.
            save();
        }
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String id = line.trim();
                    // Blank lines and surrounding spaces are ignored, and a duplicate line
                    // collapses into its first occurrence.
                    if (!id.isEmpty()) {
                        applied.add(id);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            log.warning("Couldn't read " + file.getName() + ", so a site action may run twice: " + e);
        }
    }

    private void save() {
        try {
            // The plugin's own data folder isn't guaranteed to exist, so it
            // is created first.
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                warnOnce("Couldn't create " + parent + " to record which site actions have run.");
                return;
            }

            List<String> lines = new ArrayList<String>(applied);
            Writer writer = new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8");
            try {
                for (String id : lines) {
                    writer.write(id);
                    writer.write('\n');
                }
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            warnOnce("Couldn't record which site actions have run, so one may run twice after a restart: " + e);
        }
    }

    // Only the first failure is logged, so a failing drive doesn't repeat
    // the warning on every save.
    private void warnOnce(String message) {
        if (warnedOnce) {
            return;
        }
        log.warning(message);
        warnedOnce = true;
    }
}
