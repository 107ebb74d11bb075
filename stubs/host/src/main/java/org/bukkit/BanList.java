// Stand-in for the Bukkit API's org.bukkit.BanList: the server's ban list.
package org.bukkit;

import java.util.Date;
import java.util.Set;

/** A list of bans of one kind. */
public interface BanList<T> {
    /** The kinds of ban list. */
    enum Type { NAME, IP }

    Set<BanEntry<T>> getBanEntries();
    BanEntry<T> getBanEntry(String target);
    boolean isBanned(String target);
    BanEntry<T> addBan(String target, String reason, Date expires, String source);
    void pardon(String target);
}
