// Stand-in for BentoBox's world.bentobox.bentobox.managers.AddonsManager: the addons BentoBox loaded.
package world.bentobox.bentobox.managers;

import com.brinevia.stubs.bentobox.BentoBoxPlugin;

import java.util.Optional;

import world.bentobox.bentobox.api.addons.Addon;

/** Addons by name. */
public final class AddonsManager {

    @SuppressWarnings("unchecked")
    public <T extends Addon> Optional<T> getAddonByName(String name) {
        for (Addon addon : BentoBoxPlugin.loaded().addons()) {
            if (addon.getName().equalsIgnoreCase(name)) return Optional.of((T) addon);
        }
        return Optional.empty();
    }
}
