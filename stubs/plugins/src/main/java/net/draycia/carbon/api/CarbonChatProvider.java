// Stand-in for CarbonChat's net.draycia.carbon.api.CarbonChatProvider: where the running CarbonChat is found.
package net.draycia.carbon.api;

/** Holds the CarbonChat the plug-in registered on enable. */
public final class CarbonChatProvider {
    private static volatile CarbonChat instance;

    private CarbonChatProvider() { }

    /** The running CarbonChat; IllegalStateException before it registered. */
    public static CarbonChat carbonChat() {
        CarbonChat c = instance;
        if (c == null) throw new IllegalStateException("CarbonChat isn't enabled");
        return c;
    }

    public static void register(CarbonChat carbon) {
        instance = carbon;
    }
}
