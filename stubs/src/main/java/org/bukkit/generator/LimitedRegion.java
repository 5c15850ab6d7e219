// Stand-in for Bukkit's LimitedRegion: the blocks a populator may change, one chunk plus a one-chunk border.
package org.bukkit.generator;

import org.bukkit.Material;
import org.bukkit.World;

public class LimitedRegion {
    private final World world;
    private final int chunkX, chunkZ;

    public LimitedRegion(World world, int chunkX, int chunkZ) { this.world = world; this.chunkX = chunkX; this.chunkZ = chunkZ; }

    public boolean isInRegion(int x, int y, int z) {
        return Math.abs((x >> 4) - chunkX) <= 1 && Math.abs((z >> 4) - chunkZ) <= 1 && y >= world.getMinHeight() && y < world.getMaxHeight();
    }
    public int getHighestBlockYAt(int x, int z) { return world.getHighestBlockYAt(x, z); }
    public void setType(int x, int y, int z, Material type) {
        if (!isInRegion(x, y, z)) throw new IllegalArgumentException("Outside the region");
        world.getBlockAt(x, y, z).setType(type, false);
    }
}
