/*
 * Decides whether a joining player must be shown the website privacy notice, and builds the
 * coloured chat lines for that notice and for related replies. Each player who has been told gets
 * a mark made of their id, the notice version and, when chat is shown on the website, the chat
 * wording's version. The marks are held in a set loaded once from the data folder, and one line is
 * appended to the file each time a player is told. Changing either version, or switching
 * chatOnSite, changes the mark, so every player is told again. The static line builders keep no
 * state; the instance ones read the current site address and chat setting.
 */
package com.brinevia.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Whether each player has been shown the privacy notice, and the notice itself.
 *
 * <p>A player is shown it once on join, and again when its version
 * ({@link #NOTICE_VERSION}) changes. Who has been told is kept in
 * {@code notified.txt}.
 *
 * <p>If that file cannot be read, players may be told once more than they
 * should be.
 */
public final class Privacy {

    /** The notice's own version. */
    public static final int NOTICE_VERSION = 4;

    /** The separate version for the optional chat wording. */
    public static final int CHAT_NOTICE_VERSION = 2;

    /**
     * The record of who was told, read once at construction and afterwards only appended to.
     */
    private final File file;
    private final Logger log;
    /**
     * Marks of the form id:version or id:version plus c and the chat version, wrapped in a
     * synchronized set so that each single add or contains call is atomic.
     */
    private final Set<String> told;

    /** The site address the notice points at; empty when none has been set. */
    private volatile String siteUrl = "";

    /** Whether chat is shown on the website, which changes the notice's wording. */
    private volatile boolean chatOnSite;

    public Privacy(File dataFolder, Logger log) {
        this.file = new File(dataFolder, "notified.txt");
        this.log = log;
        // Loading happens only here, so marks that reach the file later from anywhere else are not
        // seen until a new instance is made.
        this.told = Collections.synchronizedSet(load());
    }

    private Set<String> load() {
        Set<String> seen = new HashSet<>();
        // A missing file means nobody has been told yet, so every player gets the notice.
        if (!file.isFile()) return seen;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Trimming lets a line ending in a carriage return or stray spaces still match the
                // mark built by key.
                String trimmed = line.trim();
                if (trimmed.isEmpty()) continue;
                // Legacy entries are an id alone; they are read as having seen
                // the first version.
                seen.add(trimmed.indexOf(':') >= 0 ? trimmed : trimmed + ":1");
            }
        } catch (IOException e) {
            // Treat them all as un-told rather than fail.
            log.warning("Couldn't read who has seen the BrineVia privacy notice ("
                + e + "). Players may be told once more than they should be.");
        }
        // readAllLines fails before any line is added, so after a read error the returned set is
        // empty.
        return seen;
    }

    /** The address to point players at; {@code null} is stored as "". */
    public void siteUrl(String url) {
        // Trimming keeps stray spaces from config out of the printed address; an all-blank value
        // ends up empty and the notice falls back to its generic wording.
        this.siteUrl = url == null ? "" : url.trim();
    }

    /** The address most recently handed to {@link #siteUrl(String)}, or "" before the first. */
    public String siteUrl() {
        return siteUrl;
    }

    /**
     * The notice for a player who has not yet been told the current one, who
     * is then recorded as told. {@code null} if they already have been.
     */
    public String[] noticeOnJoin(UUID player) {
        // The mark is built from the UUID's string form, so hasBeenTold and remember must be given
        // that same form to match.
        String id = player.toString();
        // The mark depends on the chat setting at this moment, so a player told under one setting
        // is told again after it is switched.
        if (told.contains(key(id))) return null;
        // The player is recorded before the lines are returned, so they count as told even if the
        // caller never sends the lines.
        remember(id);
        return optInLines(siteUrl, chatOnSite);
    }

    /** Sets whether chat is shown on the website. */
    public void chatOnSite(boolean on) {
        this.chatOnSite = on;
    }

    /**
     * The mark for the current notice: its version, plus the chat wording's
     * version when chat is shown on the website.
     */
    private String key(String id) {
        // Example: for an id u, chat off gives u:4 and chat on gives u:4c2; legacy entries loaded
        // as u:1 match neither, so those players are told again.
        return id + ":" + NOTICE_VERSION + (chatOnSite ? "c" + CHAT_NOTICE_VERSION : "");
    }

    /**
     * Checks only the current mark; an older mark for the same id counts as not told.
     */
    public boolean hasBeenTold(String id) {
        return told.contains(key(id));
    }

    /** Record that this player has been told. */
    public void remember(String id) {
        // The in-memory add comes first, so even when the write below fails the player is not told
        // again until a restart.
        String line = key(id);
        told.add(line);
        try {
            File parent = file.getParentFile();
            // mkdirs is tried only when the folder is missing; if it fails, the mark lives only in
            // memory.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                log.warning("Couldn't create " + parent + " to record the BrineVia privacy notice.");
                return;
            }
            // CREATE with APPEND adds one line per call without rewriting earlier marks, and
            // creates the file for the first player told.
            Files.write(file.toPath(),
                (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Telling them twice is recoverable.
            log.warning("Couldn't record that " + id + " has seen the BrineVia privacy notice ("
                + e + "). They may be told again after a restart.");
        }
    }

    /**
     * As {@link #explainLines(String)}, with the chat opening and the chat
     * paragraph added when chat is shown on the website.
     */
    public String[] explainLines() {
        // With chat off the website, the static explanation is used unchanged.
        if (!chatOnSite) return explainLines(siteUrl);
        String[] base = Privacy.explainLines(siteUrl);
        String[] chat = {
            "\u00A77Chat: what you say in this server's public chat is readable on the",
            "\u00A77website by its players who have linked their account and haven't been",
            "\u00A77banned. This server keeps a day of it at most, and the website holds",
            "\u00A77a copy in memory while its chat is open, never on disk. Commands",
            "\u00A77and private messages are never shown."
        };
        String[] opening = optInLines(siteUrl, true);
        // skip is the length of the plain opening that base begins with, so exactly that block is
        // cut away before the chat opening takes its place.
        int skip = optInLines(siteUrl).length;
        // Keeps base's last two lines, the full-notice line and the regulator line, after the chat
        // paragraph; changing the end of explainLines(String) changes what these two rows must be.
        int tail = 2;
        List<String> out = new ArrayList<>(java.util.List.of(opening));
        out.addAll(java.util.List.of(base).subList(skip, base.length - tail));
        out.addAll(java.util.List.of(chat));
        out.addAll(java.util.List.of(base).subList(base.length - tail, base.length));
        return out.toArray(new String[0]);
    }

    /** The opt-in notice followed by the full explanation of what is published. */
    public static String[] explainLines(String siteUrl) {
        String[] notice = optInLines(siteUrl);
        String[] extra = {
            "\u00A77What it would publish: your name, your rank, when you first joined",
            "\u00A77and last played, and the figures its boards rank by — playtime,",
            "\u00A77advancements, money, votes, kills and deaths, and skill levels.",
            "\u00A77Kept while it is on, and up to 400 days after you last played.",
            "\u00A7fPublished only because you gave permission\u00A77 — nothing else.",
            "\u00A77Taking it back is no harder than giving it: \u00A7f/brinevia hide \u00A77here,",
            "\u00A77or the website. The website is the only way back on, so",
            "\u00A77nobody on this server can do it for you.",
            "\u00A77The online list is separate and has no switch here — it is what this",
            "\u00A77server already shows anyone who logs in. Write to us to object.",
            "\u00A77Full notice: \u00A7fsitelink.example/privacy \u00A77· \u00A7fhelp@sitelink.example",
            "\u00A77You can also complain to your country's data protection regulator."
        };
        // The notice is copied in first and the extra lines after it, so the opt-in block always
        // leads the array; explainLines() depends on that to cut it off.
        String[] out = new String[notice.length + extra.length];
        System.arraycopy(notice, 0, out, 0, notice.length);
        System.arraycopy(extra, 0, out, notice.length, extra.length);
        return out;
    }

    /** The opt-in notice, pointing at {@code siteUrl}, or at "this server's website" when none is set. */
    public static String[] optInLines(String siteUrl) {
        return optInLines(siteUrl, false);
    }

    /** The opt-in notice, with the chat wording when chat is shown on the website. */
    public static String[] optInLines(String siteUrl, boolean chatOnSite) {
        // A null or empty address falls back to a generic phrase, so the notice never shows a
        // blank link.
        String where = (siteUrl == null || siteUrl.isEmpty()) ? "this server's website" : siteUrl;
        // The chat wording is one line longer than the plain one; explainLines() measures the
        // plain length rather than assuming it.
        if (chatOnSite) {
            return new String[] {
                "\u00A78\u00A7m                                        ",
                "\u00A7b\u00A7lBrineVia \u00A77\u2014 this server has a website!",
                "\u00A77While you play, your name shows up there in the list of who is",
                "\u00A77online, and \u00A7fwhat you say in chat\u00A77 can be read there by this",
                "\u00A77server's players who have linked their Minecraft account. It's",
                "\u00A77kept a day at most, and only in memory on the website. Nothing else is",
                "\u00A77published unless you turn it on. Stats too? Sign in at",
                "\u00A7f" + where + "\u00A77. Type \u00A7f/brinevia privacy \u00A77for exactly what's shown.",
                "\u00A78\u00A7m                                        "
            };
        }
        return new String[] {
            "\u00A78\u00A7m                                        ",
            "\u00A7b\u00A7lBrineVia \u00A77\u2014 this server has a website!",
            "\u00A77While you play, your name shows up there in the list of who is",
            "\u00A77online. Nothing else is published unless you turn it on.",
            "\u00A77Want your playtime and stats up there too? You can sign in at",
            "\u00A7f" + where + "\u00A77 and switch it on.",
            "\u00A77Type \u00A7f/brinevia privacy \u00A77to see exactly what that would show.",
            "\u00A78\u00A7m                                        "
        };
    }

    /** Confirmation that the player is off the leaderboards. */
    public static String[] hiddenLines() {
        // A new array on every call, so a caller may change it without affecting later calls.
        return new String[] {
            "\u00A7aDone. You are off this server's leaderboards.",
            "\u00A77To be shown again, sign in on the website."
        };
    }

    /** What a player is shown when BrineVia could not be reached. */
    public static String[] failedLines() {
        return new String[] {
            "\u00A7cCouldn't reach BrineVia. Nothing has changed — try again in a minute."
        };
    }
}
