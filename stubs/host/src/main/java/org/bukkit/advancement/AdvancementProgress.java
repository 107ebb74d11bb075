// Stand-in for the Bukkit API's org.bukkit.advancement.AdvancementProgress: one player's progress on one advancement.
package org.bukkit.advancement;

import java.util.Collection;
import java.util.Date;

/** Which criteria a player has met. */
public interface AdvancementProgress {
    Advancement getAdvancement();
    boolean isDone();
    Date getDateAwarded(String criterion);
    Collection<String> getAwardedCriteria();
    Collection<String> getRemainingCriteria();
}
