// Stand-in for Bukkit's BlockPlaceEvent: a player places a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final BlockState replacedBlockState;
    private final Block placedAgainst;
    private final ItemStack itemInHand;
    private final Player player;
    private final boolean canBuild;
    private final EquipmentSlot hand;

    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        super(placedBlock);
        this.replacedBlockState = replacedBlockState;
        this.placedAgainst = placedAgainst;
        this.itemInHand = itemInHand;
        this.player = thePlayer;
        this.canBuild = canBuild;
        this.hand = hand;
    }

    public Block getBlockPlaced() { return getBlock(); }
    public BlockState getBlockReplacedState() { return replacedBlockState; }
    public Block getBlockAgainst() { return placedAgainst; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }
    public boolean canBuild() { return canBuild; }
    public EquipmentSlot getHand() { return hand; }
}
