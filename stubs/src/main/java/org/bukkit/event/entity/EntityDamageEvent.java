// Stand-in for Bukkit's EntityDamageEvent: an entity takes damage.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    /**
     * Fixed when the event is built in this stub, whereas Bukkit's EntityDamageEvent lets
     * listeners change it with setDamage.
     */
    private final double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }

    public enum DamageCause { ENTITY_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, LAVA, DROWNING, VOID, MAGIC, CUSTOM }
}
