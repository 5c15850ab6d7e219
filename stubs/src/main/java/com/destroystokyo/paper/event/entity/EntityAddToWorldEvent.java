// Stand-in for Paper's EntityAddToWorldEvent: an entity is added to a world.
package com.destroystokyo.paper.event.entity;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityEvent;

public class EntityAddToWorldEvent extends EntityEvent {
    private final World world;

    public EntityAddToWorldEvent(Entity entity, World world) {
        super(entity);
        this.world = world;
    }

    public World getWorld() { return world; }
}
