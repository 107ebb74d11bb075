// Stand-in for CarbonChat's net.draycia.carbon.api.channels.ChannelPermissions: who may hear and speak in a channel.
package net.draycia.carbon.api.channels;

import net.draycia.carbon.api.users.CarbonPlayer;

/** A channel's hear and speak checks. */
public interface ChannelPermissions {
    ChannelPermissionResult hearingPermitted(CarbonPlayer player);
    ChannelPermissionResult speechPermitted(CarbonPlayer player);
}
