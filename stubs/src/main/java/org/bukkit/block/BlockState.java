// Stand-in for Bukkit's BlockState: a detached copy of a block that update() writes back.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockState {
    private final Block block;
    private final Material captured;
    private BlockData data;

    public BlockState(Block block) { this.block = block; this.data = block.getBlockData(); this.captured = data.getMaterial(); }

    public Material getType() { return data.getMaterial(); }
    public void setType(Material type) { data = type.createBlockData(); }
    public BlockData getBlockData() { return data.clone(); }
    public void setBlockData(BlockData data) { this.data = data.clone(); }

    /** Without force, a block whose type changed since this copy was taken is left alone. */
    public boolean update(boolean force, boolean applyPhysics) {
        // applyPhysics is ignored here, while Bukkit runs neighbour updates when it is true.
        if (!force && block.getType() != captured) return false;
        block.setBlockData(data);
        return true;
    }
}
