// Part of the host stand-in (a Paper server): an advancement the console's advance verb awards.
package com.brinevia.stubs.host;

import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.advancement.AdvancementDisplayType;

/**
 * One criterion, "done"; recipes (recipes/...) have no display, as in the game. Public, like the
 * server's own class, since plug-ins read the display by reflection.
 */
public record HostAdvancement(NamespacedKey getKey, String title, AdvancementDisplayType frame) implements Advancement {

    @Override
    public AdvancementDisplay getDisplay() {
        return getKey.getKey().startsWith("recipes/") ? null : new Display(title, frame);
    }

    /** Shown in chat when done. */
    public record Display(String getTitle, AdvancementDisplayType getType) implements AdvancementDisplay {
        @Override public boolean shouldAnnounceChat() { return true; }
    }
}
