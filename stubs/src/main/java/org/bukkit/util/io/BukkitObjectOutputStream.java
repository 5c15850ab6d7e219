// Stand-in for Bukkit's BukkitObjectOutputStream: Java serialization of items (the stand-in ItemStack is Serializable).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    /**
     * Unlike Bukkit's, this one writes objects as-is and does not wrap ConfigurationSerializable
     * objects.
     */
    public BukkitObjectOutputStream(OutputStream out) throws IOException { super(out); }
}
