// Stand-in for Bukkit's Mob: a creature with a target; setting one fires the target event.
package org.bukkit.entity;

import org.bukkit.event.entity.EntityTargetLivingEntityEvent;

public class Mob extends LivingEntity {
    private LivingEntity target;

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) {
        EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(this, target);
        getServer().getPluginManager().callEvent(event);
        if (!event.isCancelled()) this.target = event.getTarget();
    }
}
