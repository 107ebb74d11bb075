// Stand-in for VentureChat's mineverse.Aust1n46.chat.channel.ChatChannel: its chat channels.
package mineverse.Aust1n46.chat.channel;

import java.util.Collection;
import java.util.List;

/** A channel: name, alias, and the permissions to read and speak in it (blank: none needed). */
public final class ChatChannel {
    private static volatile List<ChatChannel> channels = List.of();
    private static volatile ChatChannel defaultChannel;

    private final String name;
    private final String alias;
    private final String permission;
    private final String speakPermission;

    public ChatChannel(String name, String alias, String permission, String speakPermission) {
        this.name = name;
        this.alias = alias;
        this.permission = permission == null ? "" : permission;
        this.speakPermission = speakPermission == null ? "" : speakPermission;
    }

    /** Sets the channels VentureChat read from its file. */
    public static void initialize(List<ChatChannel> all, ChatChannel fallback) {
        channels = List.copyOf(all);
        defaultChannel = fallback;
    }

    public static Collection<ChatChannel> getChatChannels() { return channels; }
    public static ChatChannel getDefaultChannel() { return defaultChannel; }

    /** The channel of this name or alias (any case), or null. */
    public static ChatChannel getChannel(String nameOrAlias) {
        for (ChatChannel c : channels) {
            if (c.name.equalsIgnoreCase(nameOrAlias) || (c.alias != null && c.alias.equalsIgnoreCase(nameOrAlias))) return c;
        }
        return null;
    }

    public String getName() { return name; }
    public Boolean hasPermission() { return !permission.isBlank(); }
    public String getPermission() { return permission; }
    public boolean hasSpeakPermission() { return !speakPermission.isBlank(); }
    public String getSpeakPermission() { return speakPermission; }
}
