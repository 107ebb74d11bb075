// Stand-in for MCPets' PetSpawnedEvent: a player's pet has been summoned.
package fr.nocsy.mcpets.events;

import fr.nocsy.mcpets.data.Pet;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a player's pet has been summoned. */
public final class PetSpawnedEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Pet pet;

    public PetSpawnedEvent(Pet pet) {
        this.pet = pet;
    }

    public Pet getPet() { return pet; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
