/*
 * Stores sync progress in a properties file shared by several writers, each owning the keys under
 * its own prefix. Every read and write for a path holds the same lock. write reads the current
 * file, swaps in its prefix's keys, and replaces the file through a temporary file and an atomic
 * move, so a reader never sees a half-written file.
 */
package com.brinevia.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

final class StateFile {

    static final String NAME = "sync.properties";

    private static final String HEADER =
        "BrineVia sync progress — written by the plugin. Delete it to send everything again.";

    /** One lock per file, so two writers cannot lose each other's keys. */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<String, Object>();

    private StateFile() {}

    /** The state file in the given data folder. */
    static File in(File dataFolder) {
        return new File(dataFolder, NAME);
    }

    private static Object lock(File file) {
        // Keyed by absolute path so that two File objects naming the same file share one lock;
        // entries are never removed.
        return LOCKS.computeIfAbsent(file.getAbsolutePath(), k -> new Object());
    }

    /** The file's properties, or none when it does not exist. */
    static Properties read(File file) throws IOException {
        synchronized (lock(file)) {
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                props.load(in);
            }
        }
        return props;
        }
    }

    /** Replaces every key starting with {@code prefix} with {@code values}, keeping the rest of the file. */
    static void write(File file, String prefix, Map<String, String> values) throws IOException {
        synchronized (lock(file)) {
        // An unreadable file is started over.
        Properties props;
        try {
            // read takes the same lock again, which Java monitors allow from the thread that
            // already holds it.
            props = read(file);
        } catch (IOException parseError) {
            props = new Properties();
        }
        // Example: with prefix p. and keys p.a, p.b and q.x, only q.x survives, then values are
        // added; the keys in values are not checked against prefix.
        props.keySet().removeIf(k -> k.toString().startsWith(prefix));
        props.putAll(values);

        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        // The temporary file sits beside the target, so the move stays within one directory.
        File tmp = new File(parent, file.getName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
            props.store(out, HEADER);
        }
        Files.move(tmp.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }
}
