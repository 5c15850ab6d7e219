// Stand-in for Bukkit's BlockDisplay: a display entity showing one block.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    private BlockData block;

    public BlockData getBlock() { return block; }
    public void setBlock(BlockData block) { this.block = block; }
}
