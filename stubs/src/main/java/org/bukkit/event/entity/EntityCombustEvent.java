// Stand-in for Bukkit's EntityCombustEvent: an entity catches fire.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private final float duration;

    public EntityCombustEvent(Entity combustee, float duration) {
        super(combustee);
        this.duration = duration;
    }

    public float getDuration() { return duration; }
}
