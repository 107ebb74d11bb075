/*
 * Keeps the sync's progress in memory and writes every field back through StateFile after each
 * change, so a restart resumes from the last accepted send. The constructor loads once, and each
 * mutator then calls save. isComplete needs both the flag and a non-empty syncId, so clearing the
 * id with restart is enough to send run back into a backfill.
 */
package com.brinevia.core;

import java.util.UUID;

/**
 * The persisted progress of the player sync: the backfill's {@code syncId}, its next
 * {@code cursor}, whether the backfill has {@code complete}d, the delta time
 * {@code lastDeltaAt} (the time the next delta looks for saved players from), and
 * {@code completedAt} (when the backfill last finished, which
 * {@link PlayerSync#RECONCILE_MS} is counted against). Stored in the plugin's
 * {@link StateFile} under keys prefixed {@code players.}.
 *
 * <p>All public methods are synchronized.
 */
public final class PlayerSyncState {
    private final java.io.File file;
    private final java.util.logging.Logger log;

    static final String PREFIX = "players.";

    private String syncId;
    private int cursor;
    private boolean complete;
    private long lastDeltaAt;
    private long completedAt;

    public PlayerSyncState(java.io.File dataFolder, java.util.logging.Logger log) {
        this.file = StateFile.in(dataFolder);
        this.log = log;
        load();
    }

    private void load() {
        java.util.Properties p = new java.util.Properties();
        // Any failure reading the file leaves the empty Properties, so every field takes its
        // default: no id, cursor 0, not complete, times 0.
        try { p = StateFile.read(file); } catch (Exception ignore) { /* start fresh */ }
        this.syncId = p.getProperty(PREFIX + "syncId", "");
        this.complete = Boolean.parseBoolean(p.getProperty(PREFIX + "complete", "false"));
        // Unparseable or blank values fall back to 0 through parseInt and parseLong instead of
        // failing the load.
        this.cursor = parseInt(p.getProperty(PREFIX + "cursor", "0"));
        this.lastDeltaAt = parseLong(p.getProperty(PREFIX + "lastDeltaAt", "0"));
        this.completedAt = parseLong(p.getProperty(PREFIX + "completedAt", "0"));
    }

    private synchronized void save() {
        java.util.Map<String, String> keys = new java.util.LinkedHashMap<String, String>();
        keys.put(PREFIX + "syncId", syncId == null ? "" : syncId);
        keys.put(PREFIX + "cursor", Integer.toString(cursor));
        keys.put(PREFIX + "complete", Boolean.toString(complete));
        keys.put(PREFIX + "lastDeltaAt", Long.toString(lastDeltaAt));
        keys.put(PREFIX + "completedAt", Long.toString(completedAt));
        // A failed write is only logged; the in-memory state has already changed, so this process
        // carries on from it.
        try { StateFile.write(file, PREFIX, keys); }
        catch (Exception e) {
            log.warning("Couldn't save player sync progress (" + e + ")."
                    + " The next restart will start the sync again, which is slow but not harmful.");
        }
    }

    public synchronized boolean isComplete() { return complete && !syncId.isEmpty(); }

    /** The current snapshot id, starting a fresh one if none exists yet. */
    public synchronized String currentSyncId() {
        // Creating an id starts a new backfill from the beginning, so the cursor and completion
        // flag are reset with it and saved at once.
        if (syncId == null || syncId.isEmpty()) {
            syncId = UUID.randomUUID().toString();
            cursor = 0;
            complete = false;
            save();
        }
        return syncId;
    }

    public synchronized int cursor() { return cursor; }

    public synchronized void advance(int newCursor) { this.cursor = newCursor; save(); }

    public synchronized void markComplete(long completedAtMs) {
        this.complete = true;
        this.lastDeltaAt = completedAtMs; // first delta starts from backfill completion
        this.completedAt = completedAtMs;
        save();
    }

    /** When the backfill last completed, or {@code 0} if it never has. */
    public synchronized long completedAt() { return completedAt; }

    /**
     * Starts a fresh backfill when the completed one is older than {@code maxAgeMs}, and
     * logs that it did. Returns whether it restarted.
     */
    public synchronized boolean reconcileIfStale(long maxAgeMs) {
        if (!isComplete()) return false;
        long age = System.currentTimeMillis() - completedAt;
        // A completed state with no recorded completion time (0) is treated as stale and restarts.
        // Example: with a 7-day limit, a backfill finished 8 days ago has an age above the limit,
        // so it restarts.
        if (completedAt > 0 && age < maxAgeMs) return false;
        // The day count uses integer division, so 7 days of milliseconds prints 7.
        log.info("BrineVia is re-checking every player, which it does about every "
                + (maxAgeMs / 86_400_000L) + " days — rank, balance and town changes don't"
                + " touch a player's own file, so they only arrive on a pass like this.");
        restart();
        return true;
    }

    public synchronized long lastDeltaAt() { return lastDeltaAt; }

    public synchronized void noteDelta(long atMs) { this.lastDeltaAt = atMs; save(); }

    /** Discards the current snapshot so the next cycle starts a fresh full backfill. */
    public synchronized void restart() {
        // lastDeltaAt and completedAt are kept; markComplete overwrites both when the new backfill
        // finishes.
        this.syncId = "";
        this.cursor = 0;
        this.complete = false;
        save();
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    private static long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return 0L; }
    }
}
