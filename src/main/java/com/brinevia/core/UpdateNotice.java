/*
 * Remembers the newest plug-in version the site has reported and says whether it is newer than this
 * build (VERSION, the version Feeds reports). Versions compare number by number (0.16.10 is newer
 * than 0.16.9); a missing number counts as 0 and anything after a number's digits (-beta) is
 * ignored. heard runs on the pull thread and message on the main thread, so the version is volatile.
 */
package com.brinevia.core;

public final class UpdateNotice {

    /** This build's version. */
    static final String VERSION = "0.16.0";

    /** The site's version, or null until one is heard. */
    private volatile String latest;

    /** Notes the version the site offers; a null or blank one is ignored. */
    public void heard(String siteVersion) {
        if (siteVersion == null || siteVersion.trim().isEmpty()) return;
        latest = siteVersion.trim();
    }

    /** True when the site's version is newer than this build. */
    public boolean updateAvailable() {
        String site = latest;
        return site != null && compare(site, VERSION) > 0;
    }

    /** The line to tell an operator, or null when there is no newer version. */
    public String message() {
        String site = latest;
        if (site == null || compare(site, VERSION) <= 0) return null;
        return "BrineVia " + site + " is out (this server runs " + VERSION + "). Download it from "
                + "your BrineVia project, replace BrineVia.jar in plugins/ and restart.";
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    /** The leading digits of part i, or 0 when it has none. */
    private static long number(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String p = parts[i];
        int end = 0;
        while (end < p.length() && end < 18 && Character.isDigit(p.charAt(end))) end++;
        return end == 0 ? 0 : Long.parseLong(p.substring(0, end));
    }
}
