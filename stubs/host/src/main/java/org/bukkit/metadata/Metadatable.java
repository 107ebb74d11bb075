// Stand-in for the Bukkit API's org.bukkit.metadata.Metadatable: something plug-ins can attach values to.
package org.bukkit.metadata;

import java.util.List;

/** Holds metadata values by key. */
public interface Metadatable {
    void setMetadata(String key, MetadataValue value);
    List<MetadataValue> getMetadata(String key);
}
