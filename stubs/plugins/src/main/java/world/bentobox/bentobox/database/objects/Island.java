// Stand-in for BentoBox's world.bentobox.bentobox.database.objects.Island: an island with its owner and members.
package world.bentobox.bentobox.database.objects;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** An island; its member set holds the owner too. */
public final class Island {
    private final String uniqueId;
    private final String world;
    private final String name;
    private final UUID owner;
    private final Set<UUID> members;
    private final long created;

    public Island(String uniqueId, String world, String name, UUID owner, Set<UUID> members, long created) {
        this.uniqueId = uniqueId;
        this.world = world;
        this.name = name;
        this.owner = owner;
        this.members = members;
        this.created = created;
    }

    public String getUniqueId() { return uniqueId; }

    /** The loaded world the island is in, or null. */
    public World getWorld() { return Bukkit.getWorld(world); }

    /** The name the owner gave it, or null. */
    public String getName() { return name; }

    /** The owner, or null for an unowned island. */
    public UUID getOwner() { return owner; }

    public Set<UUID> getMemberSet() { return members; }

    /** When the island was made, epoch millis. */
    public long getCreatedDate() { return created; }
}
