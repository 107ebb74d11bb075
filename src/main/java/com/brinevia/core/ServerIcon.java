/*
 * Serves the server icon and its hash, caching both and checking the file's modification time and
 * size on every call so a replaced icon is picked up without a restart. A file that is missing,
 * empty, larger than MAX_BYTES, read short or not starting with the PNG signature gives null for
 * both. Both public methods are synchronized because they share the cached fields.
 */
package com.brinevia.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The server's icon file and its SHA-256, re-read whenever the file's
 * modification time or size changes.
 */
public final class ServerIcon {

    /** The PNG signature the file must start with. */
    private static final byte[] PNG_MAGIC = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

    /** The largest icon file that is read. */
    static final int MAX_BYTES = 256 * 1024;

    private final File file;
    private byte[] bytes;
    private String hash;
    private long readAt;
    private long readSize;

    /** {@code server-icon.png} in the working directory. */
    public ServerIcon() {
        this(new File("server-icon.png"));
    }

    public ServerIcon(File file) {
        this.file = file;
    }

    /** The icon, or {@code null} when there is no usable one. */
    public synchronized byte[] bytes() {
        refresh();
        return bytes;
    }

    /** Lowercase hex SHA-256 of what {@link #bytes()} returns. */
    public synchronized String hash() {
        refresh();
        return hash;
    }

    private void refresh() {
        long modified = file.lastModified();
        long size = file.length();
        // The file is gone (or unreadable): forget the old icon.
        if (modified == 0L) {
            // lastModified returns 0 when the file is missing or cannot be read, so the cache is
            // cleared and any later file is read as new.
            bytes = null;
            hash = null;
            readAt = 0L;
            readSize = 0L;
            return;
        }
        // Unchanged time and size reuse the earlier result, including an earlier rejection,
        // without reading the file.
        if (modified == readAt && size == readSize) return;
        // Time and size are recorded before reading, so a file rejected below is not read again
        // until it changes.
        readAt = modified;
        readSize = size;
        bytes = null;
        hash = null;

        if (size <= 0L || size > MAX_BYTES) return;
        // The cast cannot overflow because size was just checked to be at most MAX_BYTES.
        byte[] read = new byte[(int) size];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // One read() may return less than was asked for.
            int off = 0;
            while (off < read.length) {
                int n = in.read(read, off, read.length - off);
                if (n < 0) break;
                off += n;
            }
            // A file that shrank while it was being read counts as no icon rather than a truncated
            // one.
            if (off != read.length) return;
        } catch (IOException e) {
            // Unreadable counts as no icon.
            return;
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
        }

        if (read.length < PNG_MAGIC.length) return;
        for (int i = 0; i < PNG_MAGIC.length; i++) {
            if (read[i] != PNG_MAGIC[i]) return;
        }

        bytes = read;
        hash = sha256(read);
    }

    /** Null only when SHA-256 is unavailable. */
    private static String sha256(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, high nibble first, so a SHA-256
                // digest gives 64 characters.
                out.append(Character.forDigit((b >> 4) & 0xF, 16));
                out.append(Character.forDigit(b & 0xF, 16));
            }
            return out.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
