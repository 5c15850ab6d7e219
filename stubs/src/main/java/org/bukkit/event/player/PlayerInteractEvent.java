// Stand-in for Bukkit's PlayerInteractEvent: a player clicks air or a block, or steps on one.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace blockFace;
    private final EquipmentSlot hand;
    private Event.Result useClickedBlock;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.blockFace = clickedFace;
        this.hand = hand;
        this.useClickedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.DEFAULT;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
    public BlockFace getBlockFace() { return blockFace; }
    public EquipmentSlot getHand() { return hand; }
    public Event.Result useInteractedBlock() { return useClickedBlock; }
    public void setUseInteractedBlock(Event.Result useInteractedBlock) { this.useClickedBlock = useInteractedBlock; }

    @Override
    public boolean isCancelled() { return useInteractedBlock() == Event.Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        // Unlike Bukkit, no item-in-hand result is kept or denied here, and uncancelling sets
        // DEFAULT even over ALLOW.
        setUseInteractedBlock(cancel ? Event.Result.DENY : Event.Result.DEFAULT);
    }
}
