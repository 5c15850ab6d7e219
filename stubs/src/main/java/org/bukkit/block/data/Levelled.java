// Stand-in for Bukkit's Levelled: block data with a fluid or fill level.
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();
    void setLevel(int level);
}
