// Stand-in for Bukkit's EntityCombustEvent: an entity catches fire.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustEvent extends EntityEvent implements Cancellable {
    /**
     * The duration is dropped, unlike Bukkit, which keeps it for getDuration.
     */
    public EntityCombustEvent(Entity combustee, float duration) {
        super(combustee);
    }
}
