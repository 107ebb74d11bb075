// Stand-in for CarbonChat's net.draycia.carbon.api.users.UserManager: loads CarbonChat's users.
package net.draycia.carbon.api.users;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Users by uuid, online or not. */
public interface UserManager {
    CompletableFuture<CarbonPlayer> user(UUID uuid);
}
