// Stand-in for CarbonChat's net.draycia.carbon.api.channels.ChannelRegistry: the channels by key.
package net.draycia.carbon.api.channels;

import java.util.Set;

import net.kyori.adventure.key.Key;

/** The registered channels. */
public interface ChannelRegistry {
    Key defaultKey();
    Set<Key> keys();

    /** The channel of this key, or null. */
    ChatChannel channel(Key key);
}
