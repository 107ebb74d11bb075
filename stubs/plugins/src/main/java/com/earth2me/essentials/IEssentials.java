// Stand-in for EssentialsX's com.earth2me.essentials.IEssentials: its users.
package com.earth2me.essentials;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface IEssentials {
    /** The user, or null when Essentials has no data for them. */
    User getUser(UUID uuid);

    User getUser(Player player);
}
