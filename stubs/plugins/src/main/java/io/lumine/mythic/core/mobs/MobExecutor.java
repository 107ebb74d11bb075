// Stand-in for MythicMobs' MobExecutor: the mob types by name.
package io.lumine.mythic.core.mobs;

import io.lumine.mythic.api.mobs.MythicMob;

import java.util.Map;
import java.util.Optional;

/** The mob types MythicMobs has read. */
public final class MobExecutor {
    private final Map<String, MythicMob> mobs;

    public MobExecutor(Map<String, MythicMob> mobs) {
        this.mobs = Map.copyOf(mobs);
    }

    public Optional<MythicMob> getMythicMob(String name) {
        return Optional.ofNullable(name == null ? null : mobs.get(name));
    }
}
