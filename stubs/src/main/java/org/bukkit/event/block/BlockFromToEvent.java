// Stand-in for Bukkit's BlockFromToEvent: a liquid flows or a dragon egg teleports from one block to another.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFromToEvent extends BlockEvent implements Cancellable {
    /**
     * The target block is dropped, unlike Bukkit, which keeps it for getToBlock.
     */
    public BlockFromToEvent(Block block, Block toBlock) {
        super(block);
    }
}
