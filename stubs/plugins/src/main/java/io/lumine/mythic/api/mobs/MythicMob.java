// Stand-in for MythicMobs' MythicMob: a mob type read from Mobs/*.yml.
package io.lumine.mythic.api.mobs;

import io.lumine.mythic.api.config.MythicConfig;

/** A mob type. */
public interface MythicMob {
    MythicConfig getConfig();
}
