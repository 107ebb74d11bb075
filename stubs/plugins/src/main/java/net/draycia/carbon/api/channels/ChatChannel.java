// Stand-in for CarbonChat's net.draycia.carbon.api.channels.ChatChannel: one chat channel.
package net.draycia.carbon.api.channels;

import java.util.List;

import net.draycia.carbon.api.users.CarbonPlayer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

/** A channel: its key, command and who may hear and speak in it. */
public interface ChatChannel extends Keyed {
    String commandName();
    ChannelPermissions permissions();

    /** Who hears a line the sender says here. */
    List<Audience> recipients(CarbonPlayer sender);

    @Override
    Key key();
}
