// Stand-in for EssentialsX's com.earth2me.essentials.User: one player's entry in plugins/Essentials/data.yml.
package com.earth2me.essentials;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Each value is read as written, not tracked live as EssentialsX does.
 */
public final class User {
    private final ConfigurationSection data;

    User(ConfigurationSection data) {
        this.data = data;
    }

    /** Epoch millis; 0 when never recorded. */
    public long getLastLogin() {
        return data.getLong("login");
    }

    public long getLastLogout() {
        return data.getLong("logout");
    }

    public boolean isAfk() {
        return data.getBoolean("afk");
    }

    public boolean isMuted() {
        return data.getBoolean("muted");
    }

    public boolean isVanished() {
        return data.getBoolean("vanished");
    }
}
