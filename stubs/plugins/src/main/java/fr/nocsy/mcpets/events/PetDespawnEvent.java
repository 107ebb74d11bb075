// Stand-in for MCPets' PetDespawnEvent: a player's pet is dismissed.
package fr.nocsy.mcpets.events;

import fr.nocsy.mcpets.data.Pet;

import org.bukkit.event.Event;

/** Fired when a player's pet is dismissed. */
public final class PetDespawnEvent extends Event {
    private final Pet pet;

    public PetDespawnEvent(Pet pet) {
        this.pet = pet;
    }

    public Pet getPet() { return pet; }
}
