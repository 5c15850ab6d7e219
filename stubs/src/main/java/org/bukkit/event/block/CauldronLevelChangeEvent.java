// Stand-in for Bukkit's CauldronLevelChangeEvent: a cauldron's level changes.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class CauldronLevelChangeEvent extends BlockEvent implements Cancellable {
    private final Entity entity;
    private final ChangeReason reason;
    private final BlockState newState;

    public CauldronLevelChangeEvent(Block block, Entity entity, ChangeReason reason, BlockState newBlock) {
        super(block);
        this.entity = entity;
        this.reason = reason;
        this.newState = newBlock;
    }

    public Entity getEntity() { return entity; }
    public ChangeReason getReason() { return reason; }
    public BlockState getNewState() { return newState; }

    public enum ChangeReason { BUCKET_FILL, BUCKET_EMPTY, BOTTLE_FILL, BOTTLE_EMPTY, BANNER_WASH, ARMOR_WASH, SHULKER_WASH, EXTINGUISH, EVAPORATE, NATURAL_FILL, UNKNOWN }
}
