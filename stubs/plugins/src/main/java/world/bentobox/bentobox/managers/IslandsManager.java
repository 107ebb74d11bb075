// Stand-in for BentoBox's world.bentobox.bentobox.managers.IslandsManager: the islands BentoBox holds.
package world.bentobox.bentobox.managers;

import com.brinevia.stubs.bentobox.BentoBoxPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import world.bentobox.bentobox.database.objects.Island;

/** Every island, or a player's. */
public final class IslandsManager {

    public Collection<Island> getIslands() {
        return BentoBoxPlugin.loaded().islands();
    }

    /** The islands this player owns or is a member of. */
    public List<Island> getIslands(UUID player) {
        List<Island> out = new ArrayList<>();
        for (Island island : getIslands()) {
            if (island.getMemberSet().contains(player)) out.add(island);
        }
        return out;
    }
}
