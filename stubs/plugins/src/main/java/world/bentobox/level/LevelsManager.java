// Stand-in for the Level addon's world.bentobox.level.LevelsManager: each island's level.
package world.bentobox.level;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

import world.bentobox.bentobox.BentoBox;

/** Levels by world, then by the island owner's name. */
public final class LevelsManager {
    private final ConfigurationSection levels;

    public LevelsManager(ConfigurationSection levels) {
        this.levels = levels;
    }

    /** The level of the owner's island in this world; 0 when it hasn't been counted. */
    public long getIslandLevel(World world, UUID owner) {
        String name = BentoBox.getInstance().getPlayers().getName(owner);
        ConfigurationSection inWorld = levels.getConfigurationSection(world.getName());
        return name == null || inWorld == null ? 0 : inWorld.getLong(name);
    }
}
