// Stand-in for Bukkit's BlockFormEvent: a block forms by natural causes.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

public class BlockFormEvent extends BlockEvent implements Cancellable {
    private final BlockState newState;

    public BlockFormEvent(Block block, BlockState newState) {
        super(block);
        this.newState = newState;
    }

    public BlockState getNewState() { return newState; }
}
