/*
 * Upgrades an older config.yml as text, so its comments survive. `migrate` reads `config-version`
 * (0 when absent) and queues every `Step` block newer than that whose key is missing. It then
 * rewrites the file through a fixed series of stages: expand a scalar `vanilla` line, append the
 * queued blocks, nest sync settings for files below 12, flatten them back for files below 13, and
 * write the version line. Each stage reads the file as the previous stage left it. The two
 * structural rewrites are checked first by reparsing the new text and comparing every leaf value.
 * They return null, and write nothing, when the settings would differ.
 */
package com.brinevia.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Upgrades an older config.yml in place. The file is edited as text rather than re-saved through
 * YamlConfiguration, so its comments survive: missing blocks are appended, a few known shapes are
 * rewritten, and a `config-version` line records which version the file is at.
 */
final class ConfigMigrator {

    /** The version this build writes into config.yml (the `config-version:` line). */
    static final int CURRENT_VERSION = 14;

    /** One block that may be appended, with the comments that introduce it. */
    private static final class Step {
        /** The version that introduced this block - files at or above it already have it. */
        final int version;
        /** Key whose presence (at the top level or under `sync.`) means the block is already there. */
        final String key;
        /** Short noun phrase for the update log. */
        final String summary;
        /** The YAML block as appended, comments included. */
        final String yaml;

        Step(int version, String key, String summary, String yaml) {
            this.version = version;
            this.key = key;
            this.summary = summary;
            this.yaml = yaml;
        }
    }

    /** Ordered oldest to newest, so the blocks are appended in that order. */
    private static final List<Step> STEPS = new ArrayList<>();

    static {
        // With no `config-version` line the file counts as version 0, so this block is appended
        // whenever `integrations` is missing both at the top level and under `sync.`.
        STEPS.add(new Step(1, "integrations", "integration switches",
                String.join("\n",
                        "",
                        "# --- Integrations -----------------------------------------------------------------------------",
                        "# Which of your plugins BrineVia may read. False means it isn't read even if installed.",
                        "# Recommended to keep all values set to true for the richest server integration.",
                        "integrations:",
                        "  # The server itself: player files, statistics and the vanilla ban list.",
                        "  vanilla: true",
                        "  # Ranks for the staff list and badges, balances for the top-balance board.",
                        "  vault: true",
                        "  votingplugin: true",
                        "  mcmmo: true",
                        "  cmi: true",
                        "  essentials: true",
                        "  plan:",
                        "    enabled: true",
                        "    # Each costs a database query per player.",
                        "    activity-group: false",
                        "    weekly-playtime: false",
                        ""
                )));
        STEPS.add(new Step(3, "sync-punishments", "the punishments switch",
                String.join("\n",
                        "",
                        "# --- Punishments ------------------------------------------------------------------------------",
                        "# Whether your ban list is sent.",
                        "sync-punishments: true",
                        ""
                )));
        STEPS.add(new Step(4, "status-players", "the status privacy switch",
                String.join("\n",
                        "",
                        "# Whether the status feed names who is online, or only counts them.",
                        "status-players: true",
                        ""
                )));
        STEPS.add(new Step(5, "status-history", "the player-count history switch",
                String.join("\n",
                        "",
                        "# Records a player count once a minute. Used for the Player Graph; it records nobody's name.",
                        "status-history: true",
                        ""
                )));
        // The key here is a phrase rather than a setting. Only a key of exactly that text would
        // suppress the block, so this note is appended to files below version 6.
        STEPS.add(new Step(6, "PlaceholderAPI, Towny", "a note about the new integrations",
                String.join("\n",
                        "",
                        "# --- New since your config was written ---------------------------------------------------------",
                        "# Also read, all on unless you say otherwise: placeholderapi, towny, factions, lands.",
                        "# To turn one off, add it under the `integrations:` block above, e.g. `towny: false`.",
                        ""
                )));
        STEPS.add(new Step(7, "activity-feed", "the activity feed switch",
                String.join("\n",
                        "",
                        "# First joins, advancements and deaths, for a \"what's been happening\" panel.",
                        "activity-feed: true",
                        ""
                )));
        // Another note keyed on a phrase, so files below version 9 receive it.
        STEPS.add(new Step(9, "Jobs, AuraSkills", "a note about progression plugins",
                String.join("\n",
                        "",
                        "# --- Progression plugins ------------------------------------------------------------------------",
                        "# A level per job, skill or quest, ranked like the mcMMO boards: jobs, auraskills, quests.",
                        "# On unless you say otherwise; turn one off under `integrations:` above, e.g. `jobs: false`.",
                        ""
                )));
        STEPS.add(new Step(10, "BentoBox, SuperiorSkyblock2", "a note about skyblock",
                String.join("\n",
                        "",
                        "# --- Skyblock and plots -------------------------------------------------------------------------",
                        "# Islands (skyblock) and plots (plotsquared), for their directories. BentoBox needs its",
                        "# Level addon to sort by level. Turn one off under `integrations:` above, e.g. `skyblock: false`.",
                        ""
                )));
        STEPS.add(new Step(11, "notify-on-update", "the update notice switch",
                String.join("\n",
                        "",
                        "# --- Update notice ----------------------------------------------------------------------------",
                        "# Tell operators when a newer BrineVia is out — once each on join, and once in the console.",
                        "# Nothing updates itself, and it adds no connection: the version rides a request already made.",
                        "notify-on-update: true",
                        ""
                )));
        // Its version equals CURRENT_VERSION, so a file already at 13 gains only this block on
        // upgrade.
        STEPS.add(new Step(14, "site-chat", "the site chat switch (off)",
                String.join("\n",
                        "",
                        "# Your server's public chat on your website's chat block: its players who have linked their Minecraft",
                        "# account can read the latest lines and talk into the game from there. Kept on this server, through restarts,",
                        "# for a day at most; BrineVia holds a copy in memory (never on disk) while your site's chat is open, so a",
                        "# crowd opening it isn't a question each to your server. Players are told once when they join. Commands and",
                        "# private messages are never shown.",
                        "site-chat:",
                        "  enabled: false",
                        "  # Lines kept, up to 1000, joins, leaves, advancements and deaths among them. With CarbonChat or VentureChat,",
                        "  # each channel keeps this many, and joins and the rest this many more. A line older than a day goes anyway.",
                        "  keep: 100",
                        "  # With DiscordSRV: what's typed on the site goes to the Discord channel linked to its game channel too.",
                        "  to-discord: true",
                        ""
                )));
    }

    /** A scalar `vanilla: true|false` line, with its indent and value. */
    private static final Pattern VANILLA_SCALAR = Pattern.compile("^(\\s*)vanilla:\\s*(true|false)\\s*$");

    /** Top-level keys that {@link #nestUnderSync} moves under `sync:`. */
    static final List<String> SYNC_KEYS = Arrays.asList(
            "integrations", "litebans", "sync-punishments", "punishments-sync-limit", "status-players",
            "status-history", "activity-feed", "interval-seconds",
            "votes-interval-seconds",
            "punishments-interval-seconds", "mcmmo-interval-seconds", "advancements-interval-seconds",
            "stats-interval-seconds", "playtime-interval-seconds", "economy-interval-seconds",
            "groups-interval-seconds", "advancements-limit", "economy-limit", "economy-scan-limit",
            "groups-scan-limit", "mcmmo-limit", "mcmmo-scan-limit", "playtime-limit", "playtime-scan-limit",
            "staff-scan-limit", "stats-limit", "stats-scan-limit");
    /** Integration switches that become the `wardrobe:` block's keys, as {old name, new name}. */
    private static final String[][] WARDROBE_KEYS = {
            {"armor-stand", "enabled"},
            {"hmccosmetics", "hmccosmetics"}
    };

    /**
     * Expands the first scalar `vanilla: true|false` line into a `vanilla:` block with an `enabled:`
     * switch holding the same value. Returns the rewritten lines, or null when there is no such line.
     */
    private static List<String> expandVanilla(List<String> lines) {
        // Scans every line at any indent, not only under `integrations:`, and rewrites just the
        // first match. For example, `  vanilla: false` becomes `  vanilla:` followed by `
        // enabled: false`. A value such as `yes` or a trailing comment does not match, and null
        // leaves the file untouched.
        for (int i = 0; i < lines.size(); i++) {
            Matcher m = VANILLA_SCALAR.matcher(lines.get(i));
            if (!m.matches()) continue;
            String indent = m.group(1);
            String value = m.group(2);
            String inner = indent + "  ";
            List<String> block = new ArrayList<>();
            block.add(indent + "vanilla:");
            block.add(inner + "enabled: " + value);
            // The result is a new list; the caller writes it out only when it is non-null.
            List<String> out = new ArrayList<>(lines.subList(0, i));
            out.addAll(block);
            out.addAll(lines.subList(i + 1, lines.size()));
            return out;
        }
        return null;
    }

    /**
     * Removes a `name: true|false` switch from under `integrations:`, together with the comment lines
     * right above it, and returns its value, or null when it isn't there.
     */
    private static String takeIntegrationSwitch(List<String> lines, String name) {
        // Set by each column-0 key line, so it stays true from `integrations:` until the next
        // top-level key. Comment and blank lines leave it unchanged.
        boolean inIntegrations = false;
        // The indent must be at least one whitespace character, so a top-level key of the same
        // name never matches. The value must be exactly true or false, optionally followed by
        // spaces.
        Pattern line = Pattern.compile("^(\\s+)" + Pattern.quote(name) + ":\\s*(true|false)\\s*$");
        for (int i = 0; i < lines.size(); i++) {
            String text = lines.get(i);
            Matcher top = TOP_LEVEL_KEY.matcher(text);
            if (top.matches()) {
                inIntegrations = top.group(1).equals("integrations");
            } else if (inIntegrations) {
                Matcher m = line.matcher(text);
                if (m.matches()) {
                    // The switch's comment lines, at its indent, go with it.
                    String indent = m.group(1);
                    int start = i;
                    while (start > 0 && lines.get(start - 1).startsWith(indent + "#")) start--;
                    // Removed from the bottom up, so the indices of lines still to be removed
                    // don't shift.
                    for (int r = i; r >= start; r--) lines.remove(r);
                    // If removal leaves two blank lines touching, one is dropped. A
                    // gap-comment-switch-gap sequence therefore closes to a single blank line.
                    if (start > 0 && start < lines.size()
                            && lines.get(start - 1).trim().isEmpty() && lines.get(start).trim().isEmpty()) lines.remove(start);
                    return m.group(2);
                }
            }
        }
        return null;
    }

    /**
     * Matches a key at column 0 followed by a colon and then nothing or whitespace. Comments,
     * indented lines and blank lines never match. Callers use this match as the boundary between
     * top-level settings.
     */
    private static final Pattern TOP_LEVEL_KEY = Pattern.compile("^([A-Za-z0-9_.\\-]+)\\s*:(\\s.*)?$");

    /**
     * Checks that the rewritten text holds the same settings as before, under their new paths: the
     * sync keys under `sync.`, and the two wardrobe switches under `wardrobe.`.
     */
    private static boolean sameSettings(YamlConfiguration before, String afterText) {
        // An unparseable result returns false, which makes `nestUnderSync` refuse the rewrite.
        YamlConfiguration after = new YamlConfiguration();
        try { after.loadFromString(afterText); } catch (InvalidConfigurationException e) { return false; }
        Map<String, String> expected = new TreeMap<>();
        // Only leaf paths are compared, with values as strings, so section headers and their
        // ordering don't matter. For example, `integrations.vault` is expected as
        // `sync.integrations.vault`, and `integrations.armor-stand` as `wardrobe.enabled`.
        for (String path : before.getKeys(true)) {
            if (before.isConfigurationSection(path)) continue;
            String value = String.valueOf(before.get(path));
            String top = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            if (path.equals("integrations.armor-stand")) { expected.put("wardrobe.enabled", value); continue; }
            if (path.equals("integrations.hmccosmetics")) { expected.put("wardrobe.hmccosmetics", value); continue; }
            if (SYNC_KEYS.contains(top)) { expected.put("sync." + path, value); continue; }
            expected.put(path, value);
        }
        Map<String, String> actual = new TreeMap<>();
        for (String path : after.getKeys(true)) {
            // `sync.enabled` is new and has no earlier counterpart. Wardrobe keys written as
            // defaults (`true` when the old switch was absent) are likewise skipped.
            if (after.isConfigurationSection(path) || path.equals("sync.enabled")) continue;
            if (path.startsWith("wardrobe.") && !expected.containsKey(path)) continue;
            actual.put(path, String.valueOf(after.get(path)));
        }
        return expected.equals(actual);
    }

    /**
     * Moves the top-level data-sync settings, with their comments, under a `sync:` header, and the
     * wardrobe switches out of `integrations:` into a `wardrobe:` block. Returns the new text, or null
     * when the text doesn't parse, already has `sync`, or the result wouldn't hold the same settings.
     */
    static String nestUnderSync(String text, Logger log) {
        // Steps run in a fixed order: parse, lift out the wardrobe switches, split into per-key
        // segments, and divide them into moved and kept lines. Then assemble the new header blocks
        // at the first moved key's position and verify.
        YamlConfiguration before = new YamlConfiguration();
        try { before.loadFromString(text); } catch (InvalidConfigurationException e) { return null; }
        // An existing `sync` key, whether a section or a scalar, is treated as already migrated.
        if (before.contains("sync")) return null;
        // The -1 limit keeps trailing empty strings, so a final newline survives the later join.
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        String[] wardrobeValues = new String[WARDROBE_KEYS.length];
        // Done before segmenting, so the wardrobe switches don't travel with `integrations` under
        // `sync:`. Their values (true, false or null) feed the wardrobe block.
        for (int w = 0; w < WARDROBE_KEYS.length; w++) {
            wardrobeValues[w] = takeIntegrationSwitch(lines, WARDROBE_KEYS[w][0]);
        }
        // Each top-level key's segment: {first comment line, key line, end}.
        List<int[]> segments = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // A segment runs from the column-0 comments above a key to the start of the next segment,
        // and the last one runs to the end of the file. For example, the lines `# a`, `x: 1`,
        // blank, `# b`, `y: 2` give {0,1,3} and {3,4,5}.
        for (int i = 0; i < lines.size(); i++) {
            Matcher m = TOP_LEVEL_KEY.matcher(lines.get(i));
            if (!m.matches()) continue;
            int start = i;
            while (start > 0 && lines.get(start - 1).startsWith("#")) start--;
            if (!segments.isEmpty()) segments.get(segments.size() - 1)[2] = start;
            segments.add(new int[]{start, i, lines.size()});
            names.add(m.group(1));
        }
        List<String> moved = new ArrayList<>();
        List<String> kept = new ArrayList<>();
        int insertAt = -1;
        int cursor = 0;
        for (int k = 0; k < segments.size(); k++) {
            int[] seg = segments.get(k);
            while (cursor < seg[0]) kept.add(lines.get(cursor++));
            boolean move = SYNC_KEYS.contains(names.get(k));
            // Records where the first moved key sat, as an index into `kept`; the new blocks go
            // there.
            if (move && insertAt < 0) insertAt = kept.size();
            for (int i = seg[0]; i < seg[2]; i++) {
                if (move) {
                    String line = lines.get(i);
                    // Every moved line, comments included, gains two spaces so it nests under
                    // `sync:`. Whitespace-only lines become empty.
                    moved.add(line.trim().isEmpty() ? "" : "  " + line);
                } else {
                    kept.add(lines.get(i));
                }
            }
            cursor = seg[2];
        }
        while (cursor < lines.size()) kept.add(lines.get(cursor++));
        // With no sync keys present, the blocks go at the end of the file.
        if (insertAt < 0) insertAt = kept.size();
        while (!moved.isEmpty() && moved.get(moved.size() - 1).isEmpty()) moved.remove(moved.size() - 1);
        // Sync starts on only when an ingest key is already set.
        String key = before.getString("ingest-key", "");
        boolean wasSending = key != null && !key.trim().isEmpty();
        List<String> block = new ArrayList<>();
        block.add("# --- Data sync --------------------------------------------------------------------------------");
        block.add("# Whether this server sends its data to your site: who is online, the player list and profiles,");
        block.add("# leaderboards, bans, ranks, towns and the player-count graph. The settings below used to sit at");
        block.add("# the top of this file and were moved here, unchanged. The connection works either way \u2014 your");
        block.add("# site's settings are still read, and a hosted EnderMap and the Wardrobe keep working.");
        block.add("sync:");
        block.add(wasSending
                ? "  # On because this server was already sending before the settings moved."
                : "  # Off until you turn it on. Set it to true and restart to start sending.");
        // Concatenating the boolean writes `enabled: true` or `enabled: false`.
        block.add("  enabled: " + wasSending);
        // The blank line separating `enabled` from the moved settings appears only when there are
        // moved settings.
        if (!moved.isEmpty()) block.add("");
        block.addAll(moved);
        block.add("");
        // An existing `wardrobe` key is left alone. Otherwise each switch keeps its old value, or
        // defaults to true when it was absent.
        if (!before.contains("wardrobe")) {
            block.add("# --- Wardrobe ---------------------------------------------------------------------------------");
            block.add("# How members look in game \u2014 skin, armour and cosmetics \u2014 for the Portrait on their profile.");
            block.add("# Only for players who have said yes on the site; nobody else's is read. Works whether or not");
            block.add("# `sync` above is on, because it sends nothing about anyone else.");
            block.add("wardrobe:");
            block.add("  enabled: " + (wardrobeValues[0] == null ? "true" : wardrobeValues[0]));
            block.add("  # Cosmetics, for the Portrait and the Wardrobe (which of them each member owns).");
            block.add("  hmccosmetics: " + (wardrobeValues[1] == null ? "true" : wardrobeValues[1]));
            block.add("");
        }
        // The new blocks go where the first moved setting was.
        List<String> out = new ArrayList<>(kept.subList(0, insertAt));
        while (!out.isEmpty() && out.get(out.size() - 1).trim().isEmpty()) out.remove(out.size() - 1);
        if (!out.isEmpty()) out.add("");
        out.addAll(block);
        List<String> rest = kept.subList(insertAt, kept.size());
        int skip = 0;
        while (skip < rest.size() && rest.get(skip).trim().isEmpty()) skip++;
        out.addAll(rest.subList(skip, rest.size()));
        String result = String.join("\n", out);
        // Checked before anything is written.
        if (!sameSettings(before, result)) {
            log.warning("Couldn't move the data-sync settings in config.yml under `sync:` \u2014 the file is in a "
                    + "shape this version didn't expect, so it was left as it is. Until it is updated by hand, "
                    + "BrineVia reads its defaults for those settings: data sync is off. Compare it with the "
                    + "config.yml inside the plugin jar.");
            return null;
        }
        return result;
    }

    /**
     * Moves the settings under `sync:` back to the top level and drops `sync.enabled`. Returns the new
     * text, or null when the text doesn't parse, has no `sync` section, a key is in both places, or the
     * result wouldn't hold the same settings.
     */
    static String flattenSync(String text, Logger log) {
        // Reverses `nestUnderSync`. It checks for conflicts first, then cuts out the `sync:`
        // block, dedents its body, and replaces or keeps the header comments. It verifies by
        // comparing leaf values with the `sync.` prefix removed.
        YamlConfiguration before = new YamlConfiguration();
        try { before.loadFromString(text); } catch (InvalidConfigurationException e) { return null; }
        if (!before.isConfigurationSection("sync")) return null;
        // Only direct children are checked. A child that also exists at the top level would
        // collide once flattened, so the file is left as it is.
        for (String child : before.getConfigurationSection("sync").getKeys(false)) {
            if (!child.equals("enabled") && before.contains(child)) {
                log.warning("Couldn't move the settings under `sync:` in config.yml back to the top level: `" + child
                        + "` is in both places. Keep whichever you meant, take the other out, and restart.");
                return null;
            }
        }
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        int syncLine = -1;
        // Takes the first column-0 `sync` key line; the parse above has already confirmed a `sync`
        // section exists.
        for (int i = 0; i < lines.size(); i++) {
            Matcher m = TOP_LEVEL_KEY.matcher(lines.get(i));
            if (m.matches() && m.group(1).equals("sync")) {
                syncLine = i;
                break;
            }
        }
        if (syncLine < 0) return null;
        // The block runs over blank lines and lines starting with a space. It ends at the first
        // column-0 line, whether a key or a comment.
        int end = syncLine + 1;
        while (end < lines.size() && (lines.get(end).trim().isEmpty() || lines.get(end).startsWith(" "))) end++;
        // Trailing blank lines stay in place, before whatever follows the block.
        while (end > syncLine + 1 && lines.get(end - 1).trim().isEmpty()) end--;
        // The comment lines above the header go with it.
        int headStart = syncLine;
        while (headStart > 0 && lines.get(headStart - 1).startsWith("#")) headStart--;
        List<String> body = new ArrayList<>();
        for (int i = syncLine + 1; i < end; i++) {
            String line = lines.get(i);
            // Matches `enabled` at exactly two spaces with any value and an optional comment. Body
            // lines are already dedented when stored, so the comments removed above it are those
            // now starting with `#`.
            if (line.matches("^  enabled:\\s*\\S*\\s*(#.*)?$")) {
                // The enable switch is dropped, with the comment lines right above it.
                while (!body.isEmpty() && body.get(body.size() - 1).startsWith("#")) body.remove(body.size() - 1);
            } else {
                // One level out.
                body.add(line.startsWith("  ") ? line.substring(2) : line.trim().isEmpty() ? "" : line);
            }
        }
        while (!body.isEmpty() && body.get(0).trim().isEmpty()) body.remove(0);
        List<String> out = new ArrayList<>(lines.subList(0, headStart));
        // The plugin's own heading is replaced by one that fits the top level; any other comment stays.
        boolean hadHeading = headStart < syncLine && lines.get(headStart).startsWith("# --- Data sync");
        if (hadHeading) {
            out.add("# --- Data sync --------------------------------------------------------------------------------");
            out.add("# What this server sends to your site: who is online, the player list and profiles,");
            out.add("# leaderboards, bans, ranks, towns and the player-count graph. The settings below narrow it.");
            out.add("");
        } else {
            out.addAll(lines.subList(headStart, syncLine));
        }
        out.addAll(body);
        out.addAll(lines.subList(end, lines.size()));
        String result = String.join("\n", out);
        // Every setting must read the same after the move, minus `sync.` and `sync.enabled`.
        YamlConfiguration after = new YamlConfiguration();
        // A parse failure leaves `actual` empty, so the comparison fails whenever the file had any
        // setting.
        try { after.loadFromString(result); } catch (InvalidConfigurationException e) { after = null; }
        Map<String, String> expected = new TreeMap<>();
        for (String path : before.getKeys(true)) {
            if (before.isConfigurationSection(path) || path.equals("sync.enabled")) continue;
            // `substring(5)` drops the `sync.` prefix. For example, `sync.integrations.vault` is
            // expected as `integrations.vault`.
            expected.put(path.startsWith("sync.") ? path.substring(5) : path, String.valueOf(before.get(path)));
        }
        Map<String, String> actual = new TreeMap<>();
        if (after != null) for (String path : after.getKeys(true)) {
            if (!after.isConfigurationSection(path)) actual.put(path, String.valueOf(after.get(path)));
        }
        if (!expected.equals(actual)) {
            log.warning("Couldn't move the settings under `sync:` in config.yml back to the top level \u2014 "
                    + "the file is in a shape this version didn't expect, so it was left as it is. Until it is "
                    + "updated by hand, BrineVia reads its defaults for those settings. Compare it with the "
                    + "config.yml inside the plugin jar.");
            return null;
        }
        return result;
    }

    /**
     * Upgrades {@code file} to {@link #CURRENT_VERSION}. Returns true if it wrote the file, so the
     * caller knows the loaded config is out of date and must reload.
     */
    static boolean migrate(File file, Logger log) {
        // A missing file, or a directory, is left for the caller to handle.
        if (!file.isFile()) return false;
        YamlConfiguration onDisk = YamlConfiguration.loadConfiguration(file);
        int have = onDisk.getInt("config-version", 0);
        // A file at this version or higher returns false, so a newer file is never rewritten.
        if (have >= CURRENT_VERSION && onDisk.contains("config-version")) return false;
        List<String> applied = new ArrayList<>();
        StringBuilder append = new StringBuilder();
        for (Step step : STEPS) {
            // Checking under `sync.` too keeps a block out when its key was already nested. For
            // example, a file at 5 without `activity-feed` gets that block, and the steps after
            // it, in version order.
            if (step.version > have && !onDisk.contains(step.key) && !onDisk.contains("sync." + step.key)) {
                append.append(step.yaml);
                applied.add(step.summary);
            }
        }
        try {
            // Runs for any file below the current version, before appending. Appended blocks then
            // follow the rewritten text, and a block's own `vanilla: true` is not expanded this
            // run.
            List<String> expanded = expandVanilla(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            if (expanded != null) {
                Files.write(file.toPath(), expanded, StandardCharsets.UTF_8);
                applied.add("player sync switches (under integrations.vanilla)");
            }
            if (append.length() > 0) {
                // Opened in append mode. Each block starts with a newline, which ends an
                // unterminated last line or otherwise leaves a blank line. Each block also ends
                // with a newline.
                try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                    out.write(append.toString());
                }
            }
            // Files below 12 are nested here and then flattened just below. The net change is that
            // the wardrobe switches move from `integrations:` into `wardrobe:`, while the sync
            // settings return to the top level.
            if (have < 12) {
                String nested = nestUnderSync(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), log);
                if (nested != null) Files.write(file.toPath(), nested.getBytes(StandardCharsets.UTF_8));
            }
            // The settings go back to the top level; a file at 12 with sync turned off is warned that
            // the switch is gone.
            if (have < 13) {
                // Reloaded from disk because the earlier stages may have changed the file.
                // `wasOff` has to be read before flattening drops `sync.enabled`.
                YamlConfiguration nestedNow = YamlConfiguration.loadConfiguration(file);
                boolean wasOff = have == 12 && nestedNow.isConfigurationSection("sync")
                        && !nestedNow.getBoolean("sync.enabled", false);
                String flat = flattenSync(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), log);
                if (flat != null) {
                    Files.write(file.toPath(), flat.getBytes(StandardCharsets.UTF_8));
                    // The log line describes what actually changed: the wardrobe move for older
                    // files, or the un-nesting for files at 12.
                    applied.add(have < 12 ? "the Portrait's switches (under `wardrobe:`)"
                            : "the data-sync settings back at the top level, where they were before `sync:`");
                    if (wasOff) {
                        log.warning("config.yml had `sync.enabled: false`. That switch is gone: this "
                                + "server now sends its data to your site. To leave a plugin's data out, "
                                + "set its switch under `integrations:` to false; to send nothing, remove "
                                + "the ingest-key.");
                    }
                }
            }
            // Runs even when a rewrite returned null, so such a file is marked current and the
            // move is not attempted again.
            writeVersion(file);
        } catch (IOException e) {
            // Returning false here makes the caller skip reloading.
            log.warning("Couldn't update config.yml (" + e + "). The plugin is running on defaults; "
                    + "delete config.yml and restart to get a current one.");
            return false;
        }
        // Returns true even when only the version line changed, since the file was still
        // rewritten.
        if (!applied.isEmpty()) {
            log.info("Added to config.yml: " + String.join(", ", applied)
                    + ". Defaults match what this server was already doing.");
        }
        return true;
    }

    /** Replaces the version line, or appends one. */
    private static void writeVersion(File file) throws IOException {
        // Replaces the first line starting with `config-version:` at column 0. An indented
        // occurrence is not treated as the version line.
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("config-version:")) {
                lines.set(i, "config-version: " + CURRENT_VERSION);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            // When there is no version line, one is appended after a blank line and an explanatory
            // comment.
            lines.add("");
            lines.add("# Which set of settings this file has. The plugin appends anything it adds in a later");
            lines.add("# version and updates this \u2014 your own edits and comments are left alone.");
            lines.add("config-version: " + CURRENT_VERSION);
        }
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     * Everything here is static, so no instance is ever made.
     */
    private ConfigMigrator() {
    }
}
