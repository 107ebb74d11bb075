// Stand-in for HMCCosmetics' HMCCosmeticsAPI: the users and the catalog, as the stand-in plug-in holds them.
package com.hibiscusmc.hmccosmetics.api;

import com.brinevia.stubs.hmccosmetics.HmcCosmeticsPlugin;
import com.hibiscusmc.hmccosmetics.cosmetic.Cosmetic;
import com.hibiscusmc.hmccosmetics.user.CosmeticUser;

import java.util.List;
import java.util.UUID;

/** Static access to HMCCosmetics. */
public final class HMCCosmeticsAPI {
    private HMCCosmeticsAPI() { }

    /** The user of an online player or of one in the data file, else null. */
    public static CosmeticUser getUser(UUID id) {
        return HmcCosmeticsPlugin.running().user(id);
    }

    /** Every cosmetic, in the data file's order. */
    public static List<Cosmetic> getAllCosmetics() {
        return HmcCosmeticsPlugin.running().cosmetics();
    }
}
