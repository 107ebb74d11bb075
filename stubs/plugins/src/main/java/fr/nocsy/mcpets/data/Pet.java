// Stand-in for MCPets' Pet: a pet of the catalog, or one a player has out.
package fr.nocsy.mcpets.data;

import io.lumine.mythic.core.mobs.ActiveMob;

import java.util.UUID;

/**
 * A pet: its id, name and MythicMob; one a player has out also has its owner and skin. The
 * stand-in server has no world to spawn mobs in, so a pet never has an active mob.
 */
public final class Pet {
    private final String id;
    private final String name;
    private final String mythicMobName;
    private final UUID owner;
    private final PetSkin skin;

    public Pet(String id, String name, String mythicMobName, UUID owner, PetSkin skin) {
        this.id = id;
        this.name = name;
        this.mythicMobName = mythicMobName;
        this.owner = owner;
        this.skin = skin;
    }

    public String getId() { return id; }
    public String getCurrentName() { return name; }
    public String getMythicMobName() { return mythicMobName; }
    public UUID getOwner() { return owner; }
    public PetSkin getActiveSkin() { return skin; }
    public ActiveMob getActiveMob() { return null; }
}
