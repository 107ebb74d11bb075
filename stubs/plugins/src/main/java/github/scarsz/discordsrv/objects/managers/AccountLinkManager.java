// Stand-in for DiscordSRV's AccountLinkManager: which Discord account is linked to which player.
package github.scarsz.discordsrv.objects.managers;

import java.util.Map;
import java.util.UUID;

/** The links DiscordSRV's config.yml gives (Members.&lt;id&gt;.linked). */
public final class AccountLinkManager {
    private final Map<String, UUID> links;

    public AccountLinkManager(Map<String, UUID> links) {
        this.links = Map.copyOf(links);
    }

    /** The player linked to a Discord account, or null. */
    public UUID getUuid(String discordId) {
        return discordId == null ? null : links.get(discordId);
    }
}
