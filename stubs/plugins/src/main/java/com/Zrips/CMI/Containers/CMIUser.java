// Stand-in for CMI's com.Zrips.CMI.Containers.CMIUser: one player's entry in plugins/CMI/data.yml.
package com.Zrips.CMI.Containers;

import com.Zrips.CMI.CMI;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;

public final class CMIUser {
    private final ConfigurationSection data;

    private CMIUser(ConfigurationSection data) {
        this.data = data;
    }

    /** The user, or null when CMI has no data for the player. */
    public static CMIUser getUser(OfflinePlayer player) {
        ConfigurationSection user = CMI.getInstance().data().section("players")
                .getConfigurationSection(player.getUniqueId().toString());
        return user == null ? null : new CMIUser(user);
    }

    public long getLastLogin() {
        return data.getLong("lastLogin");
    }

    public long getLastLogoff() {
        return data.getLong("lastLogoff");
    }

    /** Millis played in all. */
    public long getTotalPlayTime() {
        return data.getLong("totalPlayTime");
    }
}
