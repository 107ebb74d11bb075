// Stand-in for BentoBox's Level addon (world.bentobox.level.Level): island levels.
package world.bentobox.level;

import world.bentobox.bentobox.api.addons.Addon;

/** The Level addon; its manager reads the levels. */
public final class Level extends Addon {
    private final LevelsManager manager;

    public Level(LevelsManager manager) {
        this.manager = manager;
    }

    @Override
    public String getName() { return "Level"; }

    public LevelsManager getManager() { return manager; }
}
