// Stand-in for the Bukkit API's org.bukkit.profile.PlayerTextures: a player's skin.
package org.bukkit.profile;

import java.net.URL;

/** The skin's address and model. */
public interface PlayerTextures {
    /** The arm shape a skin is drawn for. */
    enum SkinModel { CLASSIC, SLIM }

    URL getSkin();
    SkinModel getSkinModel();
}
