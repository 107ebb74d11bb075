// Stand-in for MCPets' PetSkin: a look a pet can take, through another MythicMob.
package fr.nocsy.mcpets.data;

/** A pet's skin: the MythicMob it turns the pet into. */
public final class PetSkin {
    private final String mythicMobId;

    public PetSkin(String mythicMobId) {
        this.mythicMobId = mythicMobId;
    }

    public String getMythicMobId() { return mythicMobId; }
}
