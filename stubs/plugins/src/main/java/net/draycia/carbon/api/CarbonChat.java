// Stand-in for CarbonChat's net.draycia.carbon.api.CarbonChat: the running CarbonChat.
package net.draycia.carbon.api;

import net.draycia.carbon.api.channels.ChannelRegistry;
import net.draycia.carbon.api.event.CarbonEventHandler;
import net.draycia.carbon.api.users.UserManager;

/** CarbonChat's channels, users and event bus. */
public interface CarbonChat {
    ChannelRegistry channelRegistry();
    UserManager userManager();
    CarbonEventHandler eventHandler();
}
