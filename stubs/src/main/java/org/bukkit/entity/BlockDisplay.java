// Stand-in for Bukkit's BlockDisplay: a display entity showing one block (not rendered, so the block is not kept).
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    public void setBlock(BlockData block) { }
}
