/*
 * Remembers across restarts whether the punishment history has been fully sent, and which source
 * it came from, holding only "punishments." keys in a Properties set. The constructor loads the
 * state file once, and each mutator updates the set and rewrites the file while holding the
 * object's lock. A failed load leaves the set empty, so needsFullSync reports true and the history
 * is sent again. Failed saves log a warning only the first time.
 */
package com.brinevia.core;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public final class SyncState {

  static final String PREFIX = "punishments.";
  private static final String SYNCED = "punishments.synced";
  private static final String SOURCE = "punishments.source";

  private final File file;
  private final Logger log;
  private final Properties values = new Properties();
  private boolean warnedOnce = false;

  public SyncState(File dataFolder, Logger log) {
    this.file = StateFile.in(dataFolder);
    this.log = log;
    load();
  }

  public synchronized boolean needsFullSync() {
    // A missing key or any value other than "true" counts as not synced, so a fresh or unreadable
    // file triggers a full sync.
    return !"true".equals(values.getProperty(SYNCED));
  }

  public synchronized void markSynced() {
    values.setProperty(SYNCED, "true");
    save();
  }

  public synchronized void markNeedsSync() {
    values.setProperty(SYNCED, "false");
    save();
  }

  /**
   * The first source ever recorded is stored without touching the synced flag, and the method
   * returns false. A later different source, such as "a" then "b", stores "b", clears the flag and
   * returns true. Null is stored as the empty string, so null and "" count as the same source.
   */
  public synchronized boolean noteSource(final String source) {
    final String current = source == null ? "" : source;
    final String previous = values.getProperty(SOURCE);
    if (previous != null && previous.equals(current)) return false;
    values.setProperty(SOURCE, current);
    final boolean changed = previous != null;
    if (changed) values.setProperty(SYNCED, "false");
    save();
    return changed;
  }

  private void load() {
    try {
      for (final Map.Entry<Object, Object> e : StateFile.read(file).entrySet()) {
        // Other keys in the shared state file are left out of this object's set.
        if (e.getKey().toString().startsWith(PREFIX)) {
          this.values.put(e.getKey(), e.getValue());
        }
      }
    } catch (final Exception e) {
      log.warning("Couldn't read " + file.getName()
          + "; punishment history will be re-sent: " + e);
    }
  }

  private void save() {
    try {
      final java.util.Map<String, String> mine = new java.util.LinkedHashMap<>();
      for (final String k : this.values.stringPropertyNames()) {
        mine.put(k, this.values.getProperty(k));
      }
      StateFile.write(file, PREFIX, mine);
    } catch (final Exception e) {
      warnOnce("Couldn't remember that punishment history has been synced, so it may "
          + "be sent again after a restart: " + e);
    }
  }

  private void warnOnce(final String message) {
    if (warnedOnce) return;
    log.warning(message);
    warnedOnce = true;
  }
}
