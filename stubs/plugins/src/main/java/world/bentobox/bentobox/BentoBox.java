// Stand-in for BentoBox's world.bentobox.bentobox.BentoBox: the way in to its islands, players and addons.
package world.bentobox.bentobox;

import world.bentobox.bentobox.managers.AddonsManager;
import world.bentobox.bentobox.managers.IslandsManager;
import world.bentobox.bentobox.managers.PlayersManager;

/** Reads what the enabled BentoBox stand-in loaded. */
public final class BentoBox {

    private static final BentoBox INSTANCE = new BentoBox();

    private BentoBox() { }

    public static BentoBox getInstance() {
        return INSTANCE;
    }

    public IslandsManager getIslands() {
        return new IslandsManager();
    }

    public PlayersManager getPlayers() {
        return new PlayersManager();
    }

    public AddonsManager getAddonsManager() {
        return new AddonsManager();
    }
}
