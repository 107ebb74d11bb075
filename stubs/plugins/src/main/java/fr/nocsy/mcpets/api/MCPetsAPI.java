// Stand-in for MCPets' MCPetsAPI: the pets and who has which out, as the stand-in plug-in holds them.
package fr.nocsy.mcpets.api;

import com.brinevia.stubs.mcpets.McPetsPlugin;

import fr.nocsy.mcpets.data.Pet;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Static access to MCPets. */
public final class MCPetsAPI {
    private MCPetsAPI() { }

    /** The pets the player has out; empty for none. */
    public static List<Pet> getActivePetsForPlayer(UUID owner) {
        return McPetsPlugin.running().active(owner);
    }

    /** The catalog's pets the player may summon. */
    public static List<Pet> getAvailablePets(Player player) {
        return McPetsPlugin.running().available(player.getUniqueId());
    }

    /** A pet of the catalog by id, or null. */
    public static Pet getObjectPet(String id) {
        return McPetsPlugin.running().pet(id);
    }
}
