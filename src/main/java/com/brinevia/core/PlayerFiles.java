/*
 * Lists the player-data directory and turns `<uuid>.dat` filenames into UUIDs ordered newest file
 * first, keeping each file's modification time alongside. orderedIds does the listing and caches
 * both arrays. savedSince and stamps call it first and then read recentStamps, so they rely on
 * orderedIds having refreshed that field during the same call. locate is a static search for the
 * directory to construct this with.
 */
package com.brinevia.core;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * The player-data directory: one {@code <uuid>.dat} file per player. The files are not
 * parsed. The filename gives the player's UUID, and the file's {@code lastModified}
 * stands in for "last seen".
 *
 * <p>A missing or unreadable directory yields empty results rather than an error.
 *
 * <p>The most-recently-saved order is cached for {@link #RECENT_IDS_TTL_MS}, so repeated
 * calls don't list and stat the whole directory each time.
 */
public final class PlayerFiles {

    /**
     * May be null; isUsable guards every listing and stat against that.
     */
    private final File dir;

    /** How long the most-recently-saved order is reused before the directory is re-listed. */
    private static final long RECENT_IDS_TTL_MS = 2 * 60 * 1000L;

    /** The most-recently-saved order from the last probe, parallel to {@link #recentStamps}. */
    private volatile UUID[] recentIds = new UUID[0];
    /**
     * Same length and order as recentIds after each probe; both are replaced as whole arrays and
     * never changed in place.
     */
    private volatile long[] recentStamps = new long[0];
    /**
     * Epoch ms of the probe that filled the cache; 0 until the first non-empty probe.
     */
    private volatile long recentIdsAt = 0L;

    public PlayerFiles(File dir) { this.dir = dir; }

    public boolean isUsable() { return dir != null && dir.isDirectory(); }

    /** The directory itself, so callers can stat the files they do have. */
    public File directory() { return dir; }

    /**
     * The first {@code playerdata} or {@code players/data} directory found under the
     * given roots, in order, or {@code null} when there is none.
     */
    public static File locate(List<File> roots) {
        for (File root : roots) {
            if (root == null) continue;
            // Roots are tried in list order, and within a root playerdata comes before
            // players/data, so an earlier root wins even if a later one also matches.
            for (String rel : new String[] {"playerdata", "players/data"}) {
                File dir = new File(root, rel);
                if (dir.isDirectory()) return dir;
            }
        }
        return null;
    }

    /**
     * Player UUIDs, most-recently-saved first. Files whose names aren't UUIDs are skipped.
     *
     * <p>Only re-lists the directory every {@link #RECENT_IDS_TTL_MS}; in between it
     * returns the cached order.
     */
    public UUID[] orderedIds() {
        long now = System.currentTimeMillis();
        UUID[] cached = recentIds;
        // An empty cached result is never reused, so a directory with no player files is re-listed
        // on every call rather than once per two minutes.
        if (cached.length > 0 && now - recentIdsAt < RECENT_IDS_TTL_MS) return cached;

        if (!isUsable()) return new UUID[0];
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File d, String n) { return n.endsWith(".dat"); }
        });
        // listFiles returns null on an I/O error; that case and an empty listing both return
        // without touching the cache.
        if (files == null || files.length == 0) return new UUID[0];

        // Read each file's modification time once, so sorting doesn't stat per comparison.
        long[] stamps = new long[files.length];
        Integer[] order = new Integer[files.length];
        for (int i = 0; i < files.length; i++) { stamps[i] = files[i].lastModified(); order[i] = i; }
        Arrays.sort(order, new Comparator<Integer>() {
            // The arguments are swapped so larger (newer) stamps sort first; a file whose time
            // can't be read stats as 0 and lands last.
            public int compare(Integer a, Integer b) { return Long.compare(stamps[b], stamps[a]); }
        });

        List<UUID> ids = new ArrayList<UUID>(files.length);
        List<Long> keptStamps = new ArrayList<Long>(files.length);
        for (Integer idx : order) {
            String name = files[idx].getName();
            try {
                // Strips the four-character .dat suffix the filter guarantees; e.g. "notes.dat"
                // gives "notes", which fromString rejects, so that file is dropped and no stamp is
                // kept for it.
                ids.add(UUID.fromString(name.substring(0, name.length() - 4)));
                keptStamps.add(stamps[idx]);
            } catch (IllegalArgumentException skip) { /* not a player-data file */ }
        }

        long[] orderedStamps = new long[keptStamps.size()];
        for (int i = 0; i < orderedStamps.length; i++) orderedStamps[i] = keptStamps.get(i);
        // Publish the stamps before the ids they belong to.
        recentStamps = orderedStamps;
        UUID[] out = ids.toArray(new UUID[0]);
        recentIds = out;
        recentIdsAt = now;
        return out;
    }

    /**
     * The UUIDs whose files were written after {@code sinceMs} (epoch millis), newest
     * first, taken from the most-recently-saved ordering.
     */
    public List<UUID> savedSince(long sinceMs) {
        UUID[] ids = orderedIds();
        long[] stamps = recentStamps;
        List<UUID> out = new ArrayList<UUID>();
        // Guards against the two arrays differing in length, since ids and stamps are read from
        // two separate fields.
        int n = Math.min(ids.length, stamps.length);
        for (int i = 0; i < n; i++) {
            // Example: stamps [500, 300, 100] with sinceMs 300 yield only the first id, because a
            // stamp equal to sinceMs does not count as after it.
            if (stamps[i] <= sinceMs) break; // newest-first ⇒ nothing later can qualify
            out.add(ids[i]);
        }
        return out;
    }

    /**
     * The modification times parallel to {@link #orderedIds()}, taken from the same
     * probe that produced them.
     */
    public long[] stamps() {
        orderedIds();
        // Returns a copy, so callers can't alter the cached array that savedSince reads.
        return recentStamps.clone();
    }
}
