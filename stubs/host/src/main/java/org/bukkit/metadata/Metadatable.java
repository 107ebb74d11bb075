// Stand-in for the Bukkit API's org.bukkit.metadata.Metadatable: something plug-ins can attach values to.
package org.bukkit.metadata;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** Holds metadata values by key. */
public interface Metadatable {
    void setMetadata(String key, MetadataValue value);
    List<MetadataValue> getMetadata(String key);
    boolean hasMetadata(String key);
    void removeMetadata(String key, Plugin owner);
}
