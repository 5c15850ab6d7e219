// Stand-in for Bukkit's Material: the block and item types this project uses.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.SimpleBlockData;

public enum Material {
    AIR, BARRIER, BEDROCK, BLACK_CONCRETE, BLACK_STAINED_GLASS_PANE, BLAZE_ROD, BONE_BLOCK, BOOK, BROWN_HARNESS,
    BROWN_TERRACOTTA, BUCKET, CAULDRON, COMPARATOR, DISPENSER, ENDER_CHEST, GLASS_BOTTLE, ICE, LADDER,
    NETHERITE_CHESTPLATE, ORANGE_BANNER, ORANGE_DYE, PLAYER_HEAD, POTION, SAND, SANDSTONE, SHIELD, SHROOMLIGHT,
    SNIFFER_SPAWN_EGG, SNOW, SPONGE, STONE, TERRACOTTA, VILLAGER_SPAWN_EGG, WANDERING_TRADER_SPAWN_EGG, WATER,
    WATER_BUCKET, WATER_CAULDRON, WET_SPONGE, WRITABLE_BOOK;

    public boolean isAir() { return this == AIR; }
    /**
     * Bukkit gives blaze rods 64, empty buckets and banners 16, and writable books and chestplates
     * 1.
     */
    public int getMaxStackSize() { return name().endsWith("BUCKET") || this == POTION || this == BLAZE_ROD || this == SHIELD ? 1 : 64; }
    public BlockData createBlockData() { return SimpleBlockData.of(this); }
}
