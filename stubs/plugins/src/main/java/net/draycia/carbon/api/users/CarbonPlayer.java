// Stand-in for CarbonChat's net.draycia.carbon.api.users.CarbonPlayer: a player as CarbonChat knows them.
package net.draycia.carbon.api.users;

import java.util.UUID;

import net.draycia.carbon.api.channels.ChatChannel;

/** A user: who, their permissions and the channel they speak in. */
public interface CarbonPlayer {
    UUID uuid();
    boolean hasPermission(String permission);

    /** The channel they chose, or null for the default. */
    ChatChannel selectedChannel();
}
