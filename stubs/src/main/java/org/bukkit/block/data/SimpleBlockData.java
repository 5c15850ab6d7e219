// Stand-in block data (no Bukkit counterpart): plain fields; water and cauldrons are levelled, dispensers directional.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class SimpleBlockData implements BlockData {
    private final Material material;

    SimpleBlockData(Material material) { this.material = material; }

    public static BlockData of(Material material) {
        return switch (material) {
            case WATER, WATER_CAULDRON -> new Level(material);
            case DISPENSER -> new Facing(material);
            default -> new SimpleBlockData(material);
        };
    }

    @Override public Material getMaterial() { return material; }
    @Override public SimpleBlockData clone() {
        try { return (SimpleBlockData) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    static final class Level extends SimpleBlockData implements Levelled {
        private int level;

        Level(Material material) { super(material); if (material == Material.WATER_CAULDRON) level = 1; }

        @Override public int getLevel() { return level; }
        /**
         * No range check here, while Bukkit throws IllegalArgumentException for a level outside
         * the block's allowed range.
         */
        @Override public void setLevel(int level) { this.level = level; }
    }

    static final class Facing extends SimpleBlockData implements Directional {
        private BlockFace facing = BlockFace.NORTH;

        Facing(Material material) { super(material); }

        @Override public BlockFace getFacing() { return facing; }
        /**
         * Any face is kept here, SELF included, while Bukkit rejects a face the block cannot take.
         */
        @Override public void setFacing(BlockFace facing) { this.facing = facing; }
    }
}
