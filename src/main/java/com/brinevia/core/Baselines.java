/*
 * Turns a running total into a gain per period. For each board and window it stores a period name,
 * the period's start time and each player's value when first seen. windowOf and statOf split a
 * board name into its stat and its window. windowed and since go through periodFor, which loads
 * the file on first use and clears a period's values when the current time falls in a new month or
 * week, as named by periodKey. Nothing is written until save is called, and save rewrites the
 * whole file from the in-memory map.
 */
package com.brinevia.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Measures a monthly or weekly board in progress instead of in total, by
 * keeping what every player had on it when the period began and handing out
 * the difference since.
 *
 * The starting values are kept on disk, so a restart doesn't lose the part
 * of the period done before it.
 *
 * A player arriving on the board in the middle of a period is held back a
 * poll rather than counted from zero: his value when first seen becomes his
 * baseline.
 */
public final class Baselines {

    public static final String MONTHLY = "monthly";
    public static final String WEEKLY = "weekly";

    /** The period a board is in, when it began, and each player's starting value. */
    private static final class Period {
        /**
         * Starts empty, so the first periodFor on a fresh Period always sees a new period name and
         * sets since.
         */
        String key = "";
        long since;
        /**
         * Keyed by player; holds the value each player was first seen with this period, or the
         * lower value they have since dropped to.
         */
        final Map<UUID, Long> values = new HashMap<UUID, Long>();
    }

    private final File file;
    private final Logger log;
    /**
     * Keyed by board, '@' and window; the LinkedHashMap keeps boards in the order they were first
     * loaded or met, which is the order save writes them in.
     */
    private final Map<String, Period> periods = new LinkedHashMap<String, Period>();
    /**
     * Set before the file is read, so a failed read isn't retried and a later save may overwrite
     * the file with fresh periods.
     */
    private boolean loaded;
    private boolean warnedOnce;

    public Baselines(File dataFolder, Logger log) {
        this.file = new File(dataFolder, "baselines.json");
        this.log = log;
    }

    /**
     * The period a windowed board name refers to, taken from its
     * {@code @monthly} or {@code @weekly} suffix, or {@code null} when it is
     * an all-time board.
     */
    public static String windowOf(String board) {
        if (board == null) {
            return null;
        }
        int at = board.lastIndexOf('@');
        if (at < 0) {
            return null;
        }
        // Only the text after the last '@' counts, trimmed and case-folded: kills@ Weekly gives
        // weekly, while kills@daily gives null.
        String window = board.substring(at + 1).trim().toLowerCase(Locale.ROOT);
        return (MONTHLY.equals(window) || WEEKLY.equals(window)) ? window : null;
    }

    /** The statistic a windowed board shows, without its suffix. */
    public static String statOf(String board) {
        if (board == null) {
            return "";
        }
        int at = board.lastIndexOf('@');
        // Strips any suffix, valid or not, so kills@daily gives kills even though windowOf treats
        // that board as all-time.
        return at < 0 ? board : board.substring(0, at);
    }

    /**
     * The increase on one player's value since the period began, or
     * {@code null} when there is none or it can't be answered yet — the
     * player hasn't been seen on this period's board before, or his value
     * went down, in which case it becomes his new baseline rather than being
     * read as a gain.
     */
    public Long windowed(String board, String window, UUID player, long current) {
        // Worked through with a baseline of 40: a current value of 55 gives 15, and 40 gives null
        // because a zero gain is reported as none. A current value of 30 makes 30 the new baseline
        // and also gives null.
        Period period = periodFor(board, window);
        Long before = period.values.get(player);
        if (before == null) {
            // Remembered, so that they can be measured against this period
            // the next time they're seen.
            period.values.put(player, current);
            return null;
        }
        long gained = current - before;
        if (gained < 0) {
            period.values.put(player, current);
            return null;
        }
        return gained > 0 ? gained : null;
    }

    /** When the period the board is currently in began, epoch millis. */
    public long since(String board, String window) {
        return periodFor(board, window).since;
    }

    /** Rolls the stored period over when it has run out, and hands it back. */
    private Period periodFor(String board, String window) {
        load();
        // The window is part of the key, so one board tracked both monthly and weekly keeps two
        // separate periods.
        String key = board + "@" + window;
        Period period = periods.get(key);
        String now = periodKey(window, System.currentTimeMillis());
        if (period == null) {
            period = new Period();
            periods.put(key, period);
        }
        if (!now.equals(period.key)) {
            // A new period starts with no baselines.
            period.key = now;
            // since is the moment this call noticed the rollover, not the calendar start that
            // periodStart computes.
            period.since = System.currentTimeMillis();
            period.values.clear();
        }
        return period;
    }

    /**
     * The name of the period an instant falls in, such as {@code 2025-03}
     * for a month or {@code 2025-W09} for a week.
     */
    static String periodKey(String window, long at) {
        // Uses the default time zone and locale, so week numbers and the first day of a week
        // follow the server's settings.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at);
        int year = calendar.get(Calendar.YEAR);
        if (WEEKLY.equals(window)) {
            int week = calendar.get(Calendar.WEEK_OF_YEAR);
            // Week 1 can begin in December and the last week can run into
            // January, so the year is taken from the week.
            int weekYear = year;
            // A late-December day counted as week 1 is named after the next year, and an
            // early-January day in week 51 or later after the previous one, so both halves of a
            // split week share one name.
            if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1) {
                weekYear = year + 1;
            } else if (calendar.get(Calendar.MONTH) == Calendar.JANUARY && week > 50) {
                weekYear = year - 1;
            }
            return weekYear + "-W" + (week < 10 ? "0" + week : String.valueOf(week));
        }
        int month = calendar.get(Calendar.MONTH) + 1;
        // Calendar months are zero-based, hence the +1; single digits are zero-padded to keep a
        // fixed two-digit form.
        return year + "-" + (month < 10 ? "0" + month : String.valueOf(month));
    }

    /**
     * When the period an instant falls in began — midnight on the 1st of a
     * month, or on the first day of a week, in the server's own time zone
     * and locale.
     */
    public static long periodStart(String window, long at) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at);
        // Time of day is cleared first, so the result is a midnight and the check against the
        // instant compares that midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (WEEKLY.equals(window)) {
            // Setting the day can land later than the instant, in which
            // case the week began seven days earlier.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            if (calendar.getTimeInMillis() > at) {
                calendar.add(Calendar.DATE, -7);
            }
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (!file.isFile()) {
            return;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JsonObject root = Json.object(text);
            if (root == null) {
                return;
            }
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                // An entry whose value isn't an object is skipped, but a field of the wrong type
                // throws and ends the loop, which keeps the boards read before it.
                JsonObject stored = entry.getValue().isJsonObject()
                        ? entry.getValue().getAsJsonObject() : null;
                if (stored == null) {
                    continue;
                }
                Period period = new Period();
                period.key = stored.has("period") ? stored.get("period").getAsString() : "";
                // A missing since reads as 0 and a missing period as the empty name, which never
                // matches a real one, so such a board is cleared on first use.
                period.since = stored.has("since") ? stored.get("since").getAsLong() : 0L;
                JsonObject values = stored.has("values") && stored.get("values").isJsonObject()
                        ? stored.getAsJsonObject("values") : null;
                if (values != null) {
                    for (Map.Entry<String, JsonElement> row : values.entrySet()) {
                        try {
                            period.values.put(
                                    UUID.fromString(row.getKey()),
                                    row.getValue().getAsLong());
                        } catch (RuntimeException skip) {
                            // An entry that can't be read is skipped.
                        }
                    }
                }
                periods.put(entry.getKey(), period);
            }
        } catch (IOException | RuntimeException e) {
            // Baselines that can't be read are started over.
            log.fine("Couldn't read the leaderboard baselines: " + e);
        }
    }

    /**
     * Writes every period to disk. Does nothing before the file has been
     * loaded or while there is nothing to store.
     */
    public void save() {
        // Returning before load keeps an unused instance from replacing the stored file with an
        // empty object; periods loaded from disk count as something to store.
        if (!loaded || periods.isEmpty()) {
            return;
        }
        StringBuilder out = new StringBuilder("{");
        boolean firstBoard = true;
        for (Map.Entry<String, Period> entry : periods.entrySet()) {
            if (!firstBoard) {
                out.append(',');
            }
            firstBoard = false;
            Period period = entry.getValue();
            // Built by hand in the shape load reads back: board key to period, since, and values
            // keyed by UUID string.
            out.append('"').append(Feeds.escape(entry.getKey())).append("\":{")
                    .append("\"period\":\"").append(Feeds.escape(period.key)).append('"')
                    .append(",\"since\":").append(period.since)
                    .append(",\"values\":{");
            boolean firstRow = true;
            for (Map.Entry<UUID, Long> row : period.values.entrySet()) {
                if (!firstRow) {
                    out.append(',');
                }
                firstRow = false;
                out.append('"').append(row.getKey()).append("\":").append(row.getValue());
            }
            out.append("}}");
        }
        out.append('}');
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("couldn't create " + parent);
            }
            Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            // Cleared on success, so a failure after a good save is warned about again.
            warnedOnce = false;
        } catch (IOException | RuntimeException e) {
            // The whole file is written each time, so a later save makes up
            // for a failed one; the warning is logged once until then.
            if (!warnedOnce) {
                log.warning("Couldn't save the leaderboard baselines (" + e
                        + "). Monthly and weekly boards will restart their period if this server restarts.");
                warnedOnce = true;
            }
        }
    }
}
