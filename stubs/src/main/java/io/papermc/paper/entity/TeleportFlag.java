// Stand-in for Paper's TeleportFlag: options of Entity.teleport.
package io.papermc.paper.entity;

public interface TeleportFlag {
    /**
     * Paper's EntityState also has RETAIN_OPEN_INVENTORY.
     */
    enum EntityState implements TeleportFlag { RETAIN_PASSENGERS, RETAIN_VEHICLE }
}
