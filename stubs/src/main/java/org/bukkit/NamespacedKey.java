// Stand-in for Bukkit's NamespacedKey: a namespace:key identifier.
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Serializable {
    private final String namespace;
    private final String key;

    /**
     * No checks here, while Bukkit rejects characters outside its allowed set with
     * IllegalArgumentException.
     */
    public NamespacedKey(String namespace, String key) { this.namespace = namespace; this.key = key; }
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return Objects.hash(namespace, key); }
    @Override public String toString() { return namespace + ":" + key; }
}
