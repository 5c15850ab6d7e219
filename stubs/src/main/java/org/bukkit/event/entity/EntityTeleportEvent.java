// Stand-in for Bukkit's EntityTeleportEvent: a non-player entity teleports.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTeleportEvent extends EntityEvent implements Cancellable {
    private final Location to;

    /**
     * The start location is dropped, unlike Bukkit, which keeps it for getFrom.
     */
    public EntityTeleportEvent(Entity what, Location from, Location to) {
        super(what);
        this.to = to;
    }

    public Location getTo() { return to; }
}
