// Stand-in for the Bukkit API's org.bukkit.BanEntry: one entry of a ban list.
package org.bukkit;

import java.util.Date;

/** One ban. */
public interface BanEntry<T> {
    String getTarget();
    Date getCreated();
    String getSource();
    Date getExpiration();
    String getReason();
}
