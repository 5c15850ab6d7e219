// Stand-in for Bukkit's FixedMetadataValue: a plugin's value attached to an entity (nothing reads it back here).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue {
    /**
     * value is dropped here; Bukkit keeps it for value().
     */
    public FixedMetadataValue(Plugin owningPlugin, Object value) { }
}
