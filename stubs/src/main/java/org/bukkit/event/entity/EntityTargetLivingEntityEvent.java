// Stand-in for Bukkit's EntityTargetLivingEntityEvent: an entity targets a living entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class EntityTargetLivingEntityEvent extends EntityEvent implements Cancellable {
    private LivingEntity target;

    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target) {
        super(entity);
        this.target = target;
    }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
}
