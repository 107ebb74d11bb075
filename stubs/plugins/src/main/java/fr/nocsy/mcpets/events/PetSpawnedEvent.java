// Stand-in for MCPets' PetSpawnedEvent: a player's pet has been summoned.
package fr.nocsy.mcpets.events;

import fr.nocsy.mcpets.data.Pet;

import org.bukkit.event.Event;

/** Fired when a player's pet has been summoned. */
public final class PetSpawnedEvent extends Event {
    private final Pet pet;

    public PetSpawnedEvent(Pet pet) {
        this.pet = pet;
    }

    public Pet getPet() { return pet; }
}
