// Stand-in for Bukkit's SpongeAbsorbEvent: a sponge absorbs water blocks.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

public class SpongeAbsorbEvent extends BlockEvent implements Cancellable {
    /**
     * The water blocks are dropped, unlike Bukkit, which keeps them for getBlocks.
     */
    public SpongeAbsorbEvent(Block block, List<BlockState> waterblocks) {
        super(block);
    }
}
