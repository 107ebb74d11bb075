// Stand-in for the Bukkit API's org.bukkit.metadata.MetadataValue: a value a plug-in attached to an entity.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** One plug-in's value under a metadata key. */
public interface MetadataValue {
    boolean asBoolean();
    Plugin getOwningPlugin();
}
