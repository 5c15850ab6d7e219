// Stand-in for Bukkit's BlockData: a block's material and its properties.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
    BlockData clone();
}
