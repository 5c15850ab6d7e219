// Stand-in for Bukkit's BlockDispenseEvent: a block dispenses an item.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class BlockDispenseEvent extends BlockEvent implements Cancellable {
    private final ItemStack item;

    /**
     * The velocity is dropped, unlike Bukkit, which keeps it for getVelocity.
     */
    public BlockDispenseEvent(Block block, ItemStack dispensed, Vector velocity) {
        super(block);
        this.item = dispensed;
    }

    public ItemStack getItem() { return item; }
}
