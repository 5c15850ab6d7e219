// Stand-in for Bukkit's PersistentDataContainer: typed values under namespaced keys, kept with an entity or item.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements Serializable {
    private final LinkedHashMap<NamespacedKey, Object> values = new LinkedHashMap<>();

    /**
     * A null value is stored here and makes has(key) true; Bukkit rejects null with
     * IllegalArgumentException.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { values.put(key, type.getComplexType().cast(value)); }
    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().isInstance(values.get(key)); }

    /** Null when absent; a value stored as another type is refused, as the real container does. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value != null && !type.getComplexType().isInstance(value)) throw new IllegalArgumentException(key + " holds another type");
        return type.getComplexType().cast(value);
    }

    public void remove(NamespacedKey key) { values.remove(key); }
    public boolean isEmpty() { return values.isEmpty(); }
    public PersistentDataContainer copy() { PersistentDataContainer c = new PersistentDataContainer(); c.values.putAll(values); return c; }
    @Override public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
