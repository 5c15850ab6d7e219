// Stand-in for Bukkit's RayTraceResult: the block a ray trace stopped at.
package org.bukkit.util;

import org.bukkit.block.Block;

public class RayTraceResult {
    private final Block hitBlock;

    public RayTraceResult(Block hitBlock) { this.hitBlock = hitBlock; }

    public Block getHitBlock() { return hitBlock; }
}
