// Stand-in for Bukkit's BlockPlaceEvent: a player places a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final ItemStack itemInHand;

    /**
     * Only the placed block and item are kept; Bukkit also keeps the player, hand, block placed
     * against, replaced state and canBuild.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock);
        this.itemInHand = itemInHand;
    }

    public ItemStack getItemInHand() { return itemInHand; }
}
