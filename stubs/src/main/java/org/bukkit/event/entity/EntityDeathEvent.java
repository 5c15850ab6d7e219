// Stand-in for Bukkit's EntityDeathEvent: a living entity dies.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops, int droppedExp) {
        super(entity);
        this.drops = drops;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) super.getEntity(); }
    public List<ItemStack> getDrops() { return drops; }
    /**
     * Ignored, as is the constructor's droppedExp; Bukkit keeps it for getDroppedExp.
     */
    public void setDroppedExp(int droppedExp) { }
}
