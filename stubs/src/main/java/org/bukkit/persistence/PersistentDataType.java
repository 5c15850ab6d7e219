// Stand-in for Bukkit's PersistentDataType: the value types a data container stores.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    /**
     * Bukkit also declares getPrimitiveType, toPrimitive and fromPrimitive.
     */
    Class<C> getComplexType();

    record PrimitivePersistentDataType<T>(Class<T> getComplexType) implements PersistentDataType<T, T> { }
}
