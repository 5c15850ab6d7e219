// Stand-in for Bukkit's Block: one position in a world's block grid.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.blockData(x, y, z).getMaterial(); }
    public void setType(Material type) { setType(type, true); }
    /**
     * applyPhysics is ignored, while Bukkit runs neighbour updates when it is true.
     */
    public void setType(Material type, boolean applyPhysics) { setBlockData(type.createBlockData()); }
    public BlockData getBlockData() { return world.blockData(x, y, z).clone(); }
    public void setBlockData(BlockData data) { world.setBlockData(x, y, z, data.clone()); }
    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ()); }
    public BlockState getState() { return new BlockState(this); }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override public String toString() { return getType() + "@" + world.getName() + "(" + x + ", " + y + ", " + z + ")"; }
}
