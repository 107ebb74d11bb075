// Stand-in for BentoBox's world.bentobox.bentobox.managers.PlayersManager: the players BentoBox knows.
package world.bentobox.bentobox.managers;

import com.brinevia.stubs.bentobox.BentoBoxPlugin;

import java.util.UUID;

/** Names by uuid. */
public final class PlayersManager {

    /** The player's name, or null when BentoBox doesn't know them. */
    public String getName(UUID uuid) {
        return BentoBoxPlugin.loaded().names().get(uuid);
    }
}
