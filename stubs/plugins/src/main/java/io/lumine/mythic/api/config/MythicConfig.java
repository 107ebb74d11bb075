// Stand-in for MythicMobs' MythicConfig: one mob's section of a Mobs/*.yml file.
package io.lumine.mythic.api.config;

import java.util.List;

/** A mob's config. */
public interface MythicConfig {
    /** The list under the key, empty when there is none. */
    List<String> getStringList(String key);
}
