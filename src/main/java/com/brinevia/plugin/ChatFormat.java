/*
 * Turns a site chat line into what players on this server see: a template is read from chat.yml,
 * chosen per channel, optionally passed through PlaceholderAPI, then rendered as a MiniMessage
 * component or, on servers without MiniMessage, as legacy section-code text. The file is re-read
 * lazily whenever its modification time changes. reload and formatFor are synchronized because
 * both read and replace format, channels and readAt. In both render paths the name, channel and
 * message are inserted after the template is interpreted, so tags or colour codes typed by a
 * player stay literal.
 */
package com.brinevia.plugin;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * How a channel line from the site reads on this server: a MiniMessage template from the
 * plugin's chat.yml, filled with the player's name, the channel name and the message.
 */
final class ChatFormat {
    /** The format used when chat.yml sets none. */
    static final String DEFAULT = "<dark_aqua>[Site]</dark_aqua> <white><name></white>"
        + "<gray>:</gray> <message>";

    private final File file;
    private final Logger log;
    /** The file's modification time as of the last read. */
    private long readAt = Long.MIN_VALUE;
    /**
     * Replaced only by a successful reload; stays DEFAULT until the first good read.
     */
    private String format = DEFAULT;
    /** Per-channel templates by lowercased name (carbon:global, or a bare global). */
    private Map<String, String> channels = Map.of();

    ChatFormat(Plugin plugin, Logger log) {
        this.file = new File(plugin.getDataFolder(), "chat.yml");
        this.log = log;
        // saveResource with false does not overwrite, and it only runs when the file is missing,
        // so edits to chat.yml survive restarts.
        if (!file.exists()) plugin.saveResource("chat.yml", false);
        // Reading here sets readAt, so formatFor's first call does not reload again unless the
        // file has changed since.
        reload();
    }

    /**
     * Re-reads the file. When it can't be loaded the previous formats stay and the reason is
     * logged and returned; null on success.
     */
    synchronized String reload() {
        // The time is stored before loading, so a file that fails to parse is not retried on every
        // formatFor call, only after it changes again.
        readAt = file.lastModified();
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.load(file);
        } catch (Exception e) {
            String why = "chat.yml couldn't be read (" + e.getMessage()
                + "), so the site's lines keep their last look";
            log.warning(why);
            // format and channels are untouched on this path, which keeps the last good look.
            return why;
        }
        // A missing format key falls back to DEFAULT, not to the previous value.
        format = y.getString("format", DEFAULT);
        Map<String, String> by = new HashMap<>();
        ConfigurationSection section = y.getConfigurationSection("channels");
        if (section != null) {
            for (String k : section.getKeys(false)) {
                String f = section.getString(k);
                // Keys are lowercased to match formatFor's lookup; blank templates are skipped so
                // that channel uses the general format.
                if (f != null && !f.isBlank()) by.put(k.toLowerCase(Locale.ROOT), f);
            }
        }
        // A fresh map is swapped in, so entries removed from the file disappear on the next read.
        channels = by;
        return null;
    }

    /**
     * The template for a channel: its own by full key or by bare name, else the general
     * format. Reloads first when the file changed.
     */
    synchronized String formatFor(String channel) {
        // If the file is deleted, lastModified gives 0; the reload stores 0 and fails, keeping the
        // formats, and no further reload runs until the file reappears.
        if (file.lastModified() != readAt) reload();
        if (channel != null && !channel.isBlank()) {
            String k = channel.toLowerCase(Locale.ROOT);
            String own = channels.get(k);
            // A full key falls back to its bare name: carbon:staff tries carbon:staff, then staff.
            // A bare name is never matched against namespaced entries.
            if (own == null && k.contains(":")) own = channels.get(k.substring(k.indexOf(':') + 1));
            if (own != null) return own;
        }
        return format;
    }

    /** The bare channel name (carbon:global -> global). */
    static String channelName(String channel) {
        if (channel == null) return "";
        // Splits at the first colon only; a:b:c gives b:c, and a name without a colon is returned
        // as is.
        return channel.contains(":") ? channel.substring(channel.indexOf(':') + 1) : channel;
    }

    /**
     * Fills PlaceholderAPI placeholders in the template for the speaker, when PlaceholderAPI
     * is installed; the template is returned unchanged on any trouble.
     */
    static String withPlaceholders(String format, UUID player) {
        // The percent test skips the PlaceholderAPI call for templates with no placeholder
        // markers.
        if (!format.contains("%") || !PlaceholderBridge.installed()) return format;
        try {
            // An OfflinePlayer handle is used so the speaker need not be online here.
            OfflinePlayer who = Bukkit.getOfflinePlayer(player);
            return PlaceholderAPI.setPlaceholders(who, format);
        } catch (RuntimeException | LinkageError e) {
            // LinkageError covers a PlaceholderAPI whose classes are absent or incompatible.
            return format;
        }
    }

    /**
     * Whether this server has MiniMessage and its command senders are Adventure audiences;
     * without it lines are sent as legacy section-code text.
     */
    static final boolean MINI = mini();

    private static boolean mini() {
        try {
            // Both must hold: MiniMessage must be loadable and CommandSender must extend Audience,
            // since Mini.send casts every receiver to Audience.
            Class.forName("net.kyori.adventure.text.minimessage.MiniMessage");
            return Class.forName("net.kyori.adventure.audience.Audience")
                .isAssignableFrom(CommandSender.class);
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Sends a channel line to one receiver; the name, channel and message are inserted as
     * plain text, never as formatting.
     */
    void send(CommandSender to, UUID player,
              String name, String channel, String message) {
        String f = withPlaceholders(formatFor(channel), player);
        // The path is fixed once per JVM by MINI.
        if (MINI) Mini.send(to, f, name, channelName(channel), message);
        else to.sendMessage(legacy(f, name, channelName(channel), message));
    }

    /** The colour names a code 0 through f stands for, in code order. */
    private static final String[] COLOURS = { "black", "dark_blue", "dark_green", "dark_aqua",
        "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue", "green", "aqua",
        "red", "light_purple", "yellow", "white" };

    /**
     * Legacy format letters and the MiniMessage tag names they map to; r maps to reset.
     */
    private static final Map<Character, String> DECORATIONS = Map.of(
        'k', "obfuscated", 'l', "bold", 'm', "strikethrough", 'n', "underlined",
        'o', "italic", 'r', "reset");

    /**
     * Matches an ampersand or section sign followed by one colour or format code in either case,
     * or by a hash and six hex digits; group 1 is the code without its prefix.
     */
    private static final Pattern LEGACY = Pattern.compile("[&\u00A7](#[0-9a-fA-F]{6}|[0-9a-fA-Fk-oK-OrR])");

    /**
     * The template with its &amp; and section codes rewritten as MiniMessage tags: &amp;7
     * becomes gray, &amp;l bold, &amp;r reset, and &amp;#rrggbb a hex colour tag.
     */
    static String codesToTags(String s) {
        Matcher m = LEGACY.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String c = m.group(1);
            String tag;
            // &#ff8800 becomes <#ff8800>, MiniMessage's hex colour tag.
            if (c.startsWith("#")) tag = "<" + c + ">";
            else {
                char ch = Character.toLowerCase(c.charAt(0));
                int i = Character.digit(ch, 16);
                // Hex digits 0 to f index COLOURS and the letters k to o and r go through
                // DECORATIONS, so &7 gives <gray> and &L gives <bold>.
                tag = i >= 0 && ch <= 'f' ? "<" + COLOURS[i] + ">"
                    : "<" + DECORATIONS.get(ch) + ">";
            }
            // appendReplacement copies the text before each match; appendTail below adds what
            // follows the last one.
            m.appendReplacement(out, Matcher.quoteReplacement(tag));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Group 1 is the slash of a closing tag and group 2 the tag name; anything after the name up
     * to the closing bracket, such as tag arguments, is matched and discarded.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)([#a-zA-Z0-9_:]+)[^<>]*>");

    /**
     * The template as legacy section-code text for servers without MiniMessage: colour and
     * decoration tags become section codes, closing tags a reset, hex tags the §x form, other
     * tags are dropped. Raw codes in the template are normalised too; the fields are
     * substituted last, as plain text.
     */
    static String legacy(String format, String name, String channel, String message) {
        // For example, <gray>[<name>]</gray> <message> with name N and message hi becomes §7[N]§r
        // hi.
        Matcher m = TAG.matcher(format);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String t = m.group(2).toLowerCase(Locale.ROOT);
            String put = "";
            boolean closing = !m.group(1).isEmpty();
            // Field tags pass through untouched here and are replaced only after codes are
            // normalised, so a message containing &7 is not coloured.
            if (t.equals("name") || t.equals("message") || t.equals("channel")) {
                put = m.group(); // a field keeps its tag for the substitution below
            } else if (closing) {
                // Every closing tag becomes a reset, since section codes cannot end just one
                // style.
                put = "\u00A7r";
            } else if (t.startsWith("#") && t.length() == 7) {
                // <#ff8800> becomes §x§f§f§8§8§0§0, the legacy hex form with a section sign before
                // each digit.
                StringBuilder hex = new StringBuilder("\u00A7x");
                for (char ch : t.substring(1).toCharArray()) hex.append('\u00A7').append(ch);
                put = hex.toString();
            } else {
                // grey is accepted as an alias for index 7, gray; a colour name yields its index
                // in hex as the code, e.g. dark_red gives §4.
                for (int i = 0; i < COLOURS.length; i++) {
                    if (COLOURS[i].equals(t) || (t.equals("grey") && i == 7)) {
                        put = "\u00A7" + Integer.toHexString(i);
                    }
                }
                // Decoration names map back to their letters, e.g. bold gives §l; a tag matching
                // neither loop keeps the empty put and is dropped.
                for (Map.Entry<Character, String> d : DECORATIONS.entrySet()) {
                    if (d.getValue().equals(t)) put = "\u00A7" + d.getKey();
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(put));
        }
        m.appendTail(out);
        // Raw codes become lowercase section codes; hex becomes the §x form
        String s = LEGACY.matcher(out.toString()).replaceAll(r -> {
            String c = r.group(1);
            if (!c.startsWith("#")) {
                // &L becomes §l; the prefix is always rewritten to a section sign.
                return Matcher.quoteReplacement("\u00A7" + c.toLowerCase(Locale.ROOT));
            }
            StringBuilder hex = new StringBuilder("\u00A7x");
            for (char ch : c.substring(1).toCharArray()) hex.append('\u00A7').append(ch);
            return Matcher.quoteReplacement(hex.toString());
        });
        // Plain string replacement fills every occurrence of each field tag, in name, channel,
        // message order.
        return s.replace("<name>", name).replace("<channel>", channel)
            .replace("<message>", message);
    }

    /**
     * Keeps the MiniMessage calls in their own class, which the JVM loads only on first use, so
     * servers without MiniMessage never load it while MINI guards the calls.
     */
    static final class Mini {
        private Mini() { }

        /** The line as a component; the default format is used when the template fails to parse. */
        static Component line(String format, String name,
                              String channel, String message) {
            try {
                return parse(format, name, channel, message);
            } catch (RuntimeException e) {
                // A bad template, including a custom one from chat.yml, falls back to DEFAULT; an
                // exception from DEFAULT itself propagates.
                return parse(DEFAULT, name, channel, message);
            }
        }

        /**
         * Placeholder.unparsed inserts the values as literal text, so MiniMessage tags in a
         * player's name or message are shown rather than applied; codesToTags runs first so
         * templates may mix &-codes with tags.
         */
        private static Component parse(String format, String name,
                                       String channel, String message) {
            // the template may hold colour codes; turn them into tags before parsing
            return MiniMessage.miniMessage()
                .deserialize(codesToTags(format),
                new TagResolver[] {
                    Placeholder.unparsed("name", name),
                    Placeholder.unparsed("channel", channel),
                    Placeholder.unparsed("message", message)});
        }

        /**
         * The cast relies on MINI having confirmed that CommandSender is an Audience; callers must
         * check MINI before using this.
         */
        static void send(CommandSender to, String format,
                         String name, String channel, String message) {
            ((Audience) to)
                .sendMessage(line(format, name, channel, message));
        }
    }
}
