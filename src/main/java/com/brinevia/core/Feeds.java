/*
 * Builds the JSON bodies for each feed by hand with StringBuilder, and passes every string through
 * escape so that names, MOTDs and reasons cannot break the quoting. The leaderboard methods share
 * one pattern. They take a list of candidate UUIDs, usually from candidates, drop players with no
 * cached name, read one value per player, keep positive values, sort them in descending order and
 * emit at most limit rows. Board strings are parsed by statCategory, statKey, isRatioBoard and
 * ratioMinKills, so "mined/stone" reads category "minecraft:mined" and key "minecraft:stone".
 * stats writes the windowed baselines back once per call, after every board has been read.
 */
package com.brinevia.core;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Feeds {

    /**
     * Board name that selects the kill/death ratio instead of a plain statistic; it matches
     * case-sensitively, alone or followed by "/<n>".
     */
    public static final String RATIO = "KD";

    /**
     * Kill threshold used when a ratio board gives none, or gives one that does not parse.
     */
    private static final int DEFAULT_MIN_KILLS = 5;

    private Feeds() {
    }


    public static String status(ServerBridge server) {
        return status(server, true);
    }

    public static String status(ServerBridge server, boolean withPlayers) {
        return status(server, withPlayers, null);
    }

    /**
     * When withPlayers is false, online players are still counted but the players array stays
     * "[]". everSeen is -1 when playerFiles is missing or unusable, so a reader can tell "unknown"
     * apart from zero.
     */
    public static String status(ServerBridge server, boolean withPlayers, PlayerFiles playerFiles) {
        StringBuilder players = new StringBuilder("[");
        int online = 0;
        boolean first = true;
        // The loop always runs to the end because count needs every player, even when names are
        // not wanted.
        for (ServerBridge.OnlinePlayer p : server.onlinePlayers()) {
            online++;
            if (!withPlayers) {
                continue;
            }
            if (!first) {
                players.append(",");
            }
            first = false;
            players.append("{\"name\":\"").append(escape(p.name))
                    .append("\",\"uuid\":\"").append(p.uuid).append("\"}");
        }
        players.append("]");

        // A null TPS is written as JSON null. Locale.ROOT keeps the decimal separator a dot in
        // every locale, so 19.987 becomes 19.99.
        Double tps = server.tps();
        // JVM uptime in milliseconds, truncated to whole seconds, so 1999 ms reports 1.
        long uptimeSeconds = ManagementFactory.getRuntimeMXBean().getUptime() / 1000L;

        int everSeen = (playerFiles != null && playerFiles.isUsable()) ? playerFiles.orderedIds().length : -1;

        return "{\"players\":" + players + ",\"count\":" + online
                + ",\"max\":" + server.maxPlayers()
                + ",\"everSeen\":" + everSeen
                + ",\"version\":\"" + escape(server.minecraftVersion()) + "\""
                + ",\"pluginVersion\":\"" + escape(UpdateNotice.VERSION) + "\""
                + ",\"motd\":\"" + escape(server.motd()) + "\""
                + ",\"whitelist\":" + server.whitelistEnabled()
                + ",\"tps\":" + (tps == null ? "null" : String.format(Locale.ROOT, "%.2f", tps))
                + ",\"uptimeSeconds\":" + uptimeSeconds
                + ",\"mods\":" + mods(server) + "}";
    }

    /**
     * Failures in server.mods(), including LinkageError, and a null result are all treated as no
     * mods. Each entry is "id|name|version", split into at most three pieces so that a version
     * containing '|' stays whole. A missing name falls back to the id and a missing version to "",
     * so "foo|Foo Mod" gives id foo, name Foo Mod and version "".
     */
    private static String mods(ServerBridge server) {
        List<String> all;
        try {
            all = server.mods();
        } catch (RuntimeException | LinkageError e) {
            all = Collections.emptyList();
        }
        if (all == null) {
            all = Collections.emptyList();
        }
        // count is the size of the whole list, including null entries, while list holds at most
        // MOD_LIST_CAP non-null entries, so the two can differ.
        StringBuilder out = new StringBuilder("{\"count\":").append(all.size()).append(",\"list\":[");
        int sent = 0;
        for (String entry : all) {
            if (sent >= MOD_LIST_CAP) {
                break;
            }
            if (entry == null) {
                continue;
            }
            String[] parts = entry.split("\\|", 3);
            if (sent > 0) {
                out.append(',');
            }
            sent++;
            out.append("{\"id\":\"").append(escape(parts[0]))
                    .append("\",\"name\":\"").append(escape(parts.length > 1 ? parts[1] : parts[0]))
                    .append("\",\"version\":\"").append(escape(parts.length > 2 ? parts[2] : "")).append("\"}");
        }
        return out.append("]}").toString();
    }

    private static final int MOD_LIST_CAP = 120;

    /**
     * Proxy variant with no count field; a reader takes the count from the array length, and
     * "proxy":true marks where the body came from.
     */
    public static String proxyStatus(List<ServerBridge.OnlinePlayer> online, int max) {
        StringBuilder players = new StringBuilder("[");
        boolean first = true;
        for (ServerBridge.OnlinePlayer p : online) {
            if (!first) {
                players.append(",");
            }
            first = false;
            players.append("{\"name\":\"").append(escape(p.name))
                    .append("\",\"uuid\":\"").append(p.uuid).append("\"}");
        }
        players.append("]");
        return "{\"players\":" + players + ",\"max\":" + max + ",\"proxy\":true}";
    }

    /**
     * uuid, reason, actor, issuedAt and expiresAt become JSON null when missing, while source,
     * type, name and externalId become "" through escape. The timestamps are written as raw
     * numbers, not strings.
     */
    public static String punishments(String source, List<Punishment> rows) {
        StringBuilder sb = new StringBuilder("{\"source\":\"").append(escape(source))
                .append("\",\"full\":true,\"history\":false,\"punishments\":[");
        boolean first = true;
        for (Punishment p : rows) {
            if (!first) {
                sb.append(",");
            }
            first = false;
            sb.append("{\"source\":\"").append(escape(p.source)).append("\"")
                    .append(",\"type\":\"").append(escape(p.type)).append("\"")
                    .append(",\"uuid\":").append(p.uuid == null ? "null" : "\"" + escape(p.uuid) + "\"")
                    .append(",\"name\":\"").append(escape(p.name)).append("\"")
                    .append(",\"reason\":").append(p.reason == null ? "null" : "\"" + escape(p.reason) + "\"")
                    .append(",\"actor\":").append(p.actor == null ? "null" : "\"" + escape(p.actor) + "\"")
                    .append(",\"issuedAt\":").append(p.issuedAt == null ? "null" : p.issuedAt)
                    .append(",\"expiresAt\":").append(p.expiresAt == null ? "null" : p.expiresAt)
                    .append(",\"active\":").append(p.active)
                    .append(",\"externalId\":\"").append(escape(p.externalId)).append("\"")
                    .append("}");
        }
        return sb.append("]}").toString();
    }

    /**
     * A null input returns "", so a null field is written as an empty string, not JSON null.
     * Characters at or above 0x20, including non-ASCII, are copied unchanged.
     */
    public static String escape(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(raw.length() + 8);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }


    /**
     * Players with a null or zero playtime, or with no cached name, are left out. Collections.sort
     * is stable, so equal minutes keep the order of the candidate list. A limit of zero or less
     * gives an empty array.
     */
    public static String playtime(StatsFiles stats, UserCache names, List<UUID> candidates, int limit) {
        List<Map.Entry<UUID, Long>> rows = new ArrayList<>();
        for (UUID id : candidates) {
            Long minutes = stats.playtimeMinutes(id);
            if (minutes == null || minutes <= 0 || names.nameOf(id) == null) {
                continue;
            }
            rows.add(new AbstractMap.SimpleEntry<>(id, minutes));
        }
        Collections.sort(rows, new Comparator<Map.Entry<UUID, Long>>() {
            @Override
            public int compare(Map.Entry<UUID, Long> a, Map.Entry<UUID, Long> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        StringBuilder out = new StringBuilder("{\"players\":[");
        for (int i = 0; i < Math.min(limit, rows.size()); i++) {
            if (i > 0) {
                out.append(",");
            }
            Map.Entry<UUID, Long> row = rows.get(i);
            out.append("{\"uuid\":\"").append(row.getKey()).append("\"")
                    .append(",\"username\":\"").append(escape(names.nameOf(row.getKey()))).append("\"")
                    .append(",\"playtimeMinutes\":").append(row.getValue()).append("}");
        }
        return out.append("]}").toString();
    }


    /**
     * scan caps how many player files are inspected and limit caps how many staff are returned;
     * the loop stops at whichever is reached first. Rows keep the order of PlayerFiles.orderedIds
     * and are not sorted. With no staff ranks configured, or no usable rank source, the result is
     * an empty array.
     */
    public static String staff(PlayerFiles players, UserCache names, RankSource ranks, List<String> staffRanks,
            int scan, int limit) {
        StringBuilder out = new StringBuilder("{\"staff\":[");
        if (staffRanks.isEmpty() || ranks == null || !ranks.isAvailable()) {
            return out.append("]}").toString();
        }
        // Configured ranks and the ranks returned are both lowercased with Locale.ROOT, so "Admin"
        // matches "admin".
        Set<String> wanted = new HashSet<>();
        for (String rank : staffRanks) {
            wanted.add(rank.toLowerCase(Locale.ROOT));
        }
        UUID[] ordered = players.orderedIds();
        int found = 0;
        boolean first = true;
        for (int i = 0; i < ordered.length && i < scan && found < limit; i++) {
            UUID id = ordered[i];
            String name = names.nameOf(id);
            if (name == null) {
                continue;
            }
            String rank = ranks.rankOf(id, name);
            if (rank == null || !wanted.contains(rank.toLowerCase(Locale.ROOT))) {
                continue;
            }
            if (!first) {
                out.append(",");
            }
            first = false;
            found++;
            out.append("{\"uuid\":\"").append(id).append("\"")
                    .append(",\"username\":\"").append(escape(name)).append("\"")
                    .append(",\"rank\":\"").append(escape(rank)).append("\"")
                    .append(",\"lastSeenAt\":").append(lastSeen(players, id)).append("}");
        }
        return out.append("]}").toString();
    }


    /**
     * Without baselines, every board reports all-time values.
     */
    public static String stats(StatsFiles stats, UserCache names, List<UUID> candidates, List<String> boards, int limit) {
        return stats(stats, names, candidates, boards, limit, null);
    }

    /**
     * The key of each board in the output is the board string as configured. A board with no
     * positive rows is left out entirely, so the result can be exactly {"stats":{}}, which is the
     * case hasBoards checks for.
     */
    public static String stats(StatsFiles stats, UserCache names, List<UUID> candidates, List<String> boards,
            int limit, Baselines baselines) {
        StringBuilder out = new StringBuilder("{\"stats\":{");
        StringBuilder since = new StringBuilder();
        boolean firstBoard = true;
        for (String board : boards) {
            // A window is looked for only when baselines exist; otherwise the whole board string
            // is taken as the stat.
            String window = baselines == null ? null : Baselines.windowOf(board);
            String stat = window == null ? board : Baselines.statOf(board);
            boolean ratioBoard = isRatioBoard(stat);
            int minKills = ratioBoard ? ratioMinKills(stat) : 0;
            String key = statKey(stat);
            String category = statCategory(stat);
            List<Map.Entry<UUID, Long>> rows = new ArrayList<>();
            for (UUID id : candidates) {
                if (names.nameOf(id) == null) {
                    continue;
                }
                Long value;
                if (ratioBoard) {
                    // Kills and deaths are read together from minecraft:custom, with keys looked
                    // up by position in RATIO_KEYS.
                    Map<String, Long> both = stats.stats(id, "minecraft:custom", RATIO_KEYS);
                    value = ratio(both.get(RATIO_KEYS.get(0)), both.get(RATIO_KEYS.get(1)), minKills);
                } else {
                    value = stats.stat(id, category, key);
                }
                // The windowed adjustment runs after the ratio is computed, so ratio boards are
                // windowed on the scaled ratio value.
                if (value != null && window != null) {
                    value = baselines.windowed(stat, window, id, value);
                }
                // Only positive values rank, so a player who did nothing, or whose windowed value
                // is zero, is left out.
                if (value != null && value > 0) {
                    rows.add(new AbstractMap.SimpleEntry<>(id, value));
                }
            }
            if (rows.isEmpty()) {
                continue;
            }
            Collections.sort(rows, new Comparator<Map.Entry<UUID, Long>>() {
                @Override
                public int compare(Map.Entry<UUID, Long> a, Map.Entry<UUID, Long> b) {
                    return b.getValue().compareTo(a.getValue());
                }
            });
            if (!firstBoard) {
                out.append(",");
            }
            firstBoard = false;
            // When each windowed board's baseline began, by board.
            if (window != null) {
                if (since.length() > 0) since.append(',');
                since.append('"').append(escape(board)).append("\":").append(baselines.since(stat, window));
            }
            out.append("\"").append(escape(board)).append("\":[");
            for (int i = 0; i < Math.min(limit, rows.size()); i++) {
                if (i > 0) {
                    out.append(",");
                }
                Map.Entry<UUID, Long> row = rows.get(i);
                out.append("{\"uuid\":\"").append(row.getKey()).append("\"")
                        .append(",\"username\":\"").append(escape(names.nameOf(row.getKey()))).append("\"")
                        .append(",\"value\":").append(row.getValue()).append("}");
            }
            out.append("]");
        }
        out.append("}");
        if (since.length() > 0) {
            out.append(",\"since\":{").append(since).append("}");
        }
        // Saved once, after every board has called windowed, not once per board.
        if (baselines != null) {
            baselines.save();
        }
        return out.append("}").toString();
    }

    /**
     * Compares against the exact text that stats builds when no board has rows, so any change to
     * that output format has to be matched here.
     */
    public static boolean hasBoards(String statsJson) {
        return statsJson != null && !statsJson.equals("{\"stats\":{}}");
    }

    public static boolean isRatioBoard(String board) {
        if (board == null) {
            return false;
        }
        String trimmed = board.trim();
        return trimmed.equals(RATIO) || trimmed.startsWith(RATIO + "/");
    }

    // A ratio board may carry its kill threshold as "KD/<n>".
    public static int ratioMinKills(String board) {
        if (board == null) {
            return DEFAULT_MIN_KILLS;
        }
        // "KD/10" gives 10, "KD/0" is raised to 1 by Math.max, and "KD/x" or plain "KD" gives
        // DEFAULT_MIN_KILLS.
        int slash = board.indexOf('/');
        if (slash < 0) {
            return DEFAULT_MIN_KILLS;
        }
        try {
            return Math.max(1, Integer.parseInt(board.substring(slash + 1).trim()));
        } catch (NumberFormatException e) {
            return DEFAULT_MIN_KILLS;
        }
    }

    /**
     * Order matters: index 0 is read as kills and index 1 as deaths.
     */
    public static final List<String> RATIO_KEYS =
            Collections.unmodifiableList(Arrays.asList("minecraft:player_kills", "minecraft:deaths"));

    // Kills per death times 100, or null below the kill threshold.
    public static Long ratio(Long kills, Long deaths, int minKills) {
        // Missing kills count as 0, so a player with no kill stat always falls below a threshold
        // of 1 or more and is dropped.
        long k = kills == null ? 0 : kills;
        if (k < minKills) {
            return null;
        }
        // Deaths are floored at 1 to avoid dividing by zero. Twelve kills and five deaths give
        // round(240.0) = 240; seven kills and no deaths give 700.
        long d = deaths == null ? 1 : Math.max(1, deaths);
        return Math.round(k * 100.0 / d);
    }

    public static final List<String> TOTAL_CATEGORIES = Arrays.asList("minecraft:mined", "minecraft:crafted");

    public static boolean isCategoryTotal(String board) {
        // Exact match after trimming; a category with a key after it, such as
        // "minecraft:mined/stone", does not count as a total.
        return board != null && TOTAL_CATEGORIES.contains(board.trim());
    }

    /**
     * Takes the part after the first slash, or the whole board when there is no slash, then
     * qualifies it. "Deaths" gives "minecraft:deaths" and "custom/minecraft:jump" gives
     * "minecraft:jump".
     */
    public static String statKey(String board) {
        if (board == null) {
            return "";
        }
        String trimmed = board.trim();
        int slash = trimmed.indexOf('/');
        return qualify(slash < 0 ? trimmed : trimmed.substring(slash + 1));
    }

    /**
     * No slash, or an empty prefix such as "/jump", falls back to minecraft:custom.
     */
    public static String statCategory(String board) {
        if (board == null) {
            return "minecraft:custom";
        }
        String trimmed = board.trim();
        int slash = trimmed.indexOf('/');
        if (slash < 0) {
            return "minecraft:custom";
        }
        String category = qualify(trimmed.substring(0, slash));
        return category.isEmpty() ? "minecraft:custom" : category;
    }

    /**
     * A name that already has a namespace is kept as it is, case included; otherwise it is
     * lowercased and "minecraft:" is added in front.
     */
    private static String qualify(String raw) {
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (trimmed.contains(":")) {
            return trimmed;
        }
        return "minecraft:" + trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * The last-seen time is the modification time of <uuid>.dat. File.lastModified returns 0 for a
     * missing file, and that is written as null. Instant prints ISO-8601 in UTC.
     */
    private static String lastSeen(PlayerFiles players, UUID id) {
        if (!players.isUsable()) {
            return "null";
        }
        File f = new File(players.directory(), id + ".dat");
        long at = f.lastModified();
        return at <= 0L ? "null" : "\"" + Instant.ofEpochMilli(at) + "\"";
    }

    public static String advancements(AdvancementFiles files, UserCache names, List<UUID> candidates, int limit) {
        List<Map.Entry<UUID, AdvancementFiles.Progress>> rows = new ArrayList<>();
        for (UUID id : candidates) {
            if (names.nameOf(id) == null) {
                continue;
            }
            AdvancementFiles.Progress progress = files.read(id);
            if (progress != null && progress.completed > 0) {
                rows.add(new AbstractMap.SimpleEntry<>(id, progress));
            }
        }
        // Most completed first; ties go to whoever got there earlier.
        Collections.sort(rows, new Comparator<Map.Entry<UUID, AdvancementFiles.Progress>>() {
            @Override
            public int compare(Map.Entry<UUID, AdvancementFiles.Progress> a,
                    Map.Entry<UUID, AdvancementFiles.Progress> b) {
                // Sorted by count in descending order, then by the earlier latestAt. When either
                // time is null the pair counts as equal, and the stable sort keeps the order of
                // the candidate list.
                int byCount = Integer.compare(b.getValue().completed, a.getValue().completed);
                if (byCount != 0) {
                    return byCount;
                }
                Long left = a.getValue().latestAt;
                Long right = b.getValue().latestAt;
                if (left != null && right != null) {
                    return left.compareTo(right);
                }
                return 0;
            }
        });
        // subList is a view of the sorted list, which is enough here because it is only read
        // afterwards.
        if (rows.size() > limit) {
            rows = rows.subList(0, limit);
        }
        StringBuilder out = new StringBuilder("{\"players\":[");
        for (int i = 0; i < rows.size(); i++) {
            UUID id = rows.get(i).getKey();
            AdvancementFiles.Progress progress = rows.get(i).getValue();
            if (i > 0) {
                out.append(',');
            }
            out.append("{\"uuid\":\"").append(id).append('"')
                    .append(",\"username\":\"").append(escape(names.nameOf(id))).append('"')
                    .append(",\"completed\":").append(progress.completed)
                    .append(",\"latestAt\":").append(progress.latestAt == null ? "null"
                            : "\"" + Instant.ofEpochMilli(progress.latestAt) + "\"")
                    .append('}');
        }
        return out.append("]}").toString();
    }

    /**
     * scan is floored at 1. The newest PlayerFiles entries come first; only when there are none
     * does it fall back to stats.knownPlayers, which is copied when cut short and returned as it
     * is otherwise.
     */
    public static List<UUID> candidates(PlayerFiles players, StatsFiles stats, int scan) {
        int cap = Math.max(1, scan);
        List<UUID> ordered = recent(players, cap);
        if (!ordered.isEmpty()) {
            return ordered;
        }
        List<UUID> known = stats.knownPlayers();
        return known.size() > cap ? new ArrayList<>(known.subList(0, cap)) : known;
    }

    /**
     * Takes the first limit ids in the order of orderedIds. limit must not be negative, because it
     * becomes the ArrayList capacity; candidates floors it at 1.
     */
    public static List<UUID> recent(PlayerFiles files, int limit) {
        UUID[] ordered = files.orderedIds();
        int n = Math.min(limit, ordered.length);
        List<UUID> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(ordered[i]);
        }
        return out;
    }
}
