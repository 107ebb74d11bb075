// Stand-in for MCPets' PetDespawnEvent: a player's pet is dismissed.
package fr.nocsy.mcpets.events;

import fr.nocsy.mcpets.data.Pet;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a player's pet is dismissed. */
public final class PetDespawnEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Pet pet;

    public PetDespawnEvent(Pet pet) {
        this.pet = pet;
    }

    public Pet getPet() { return pet; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
