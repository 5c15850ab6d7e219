// Stand-in for Bukkit's LivingEntity: health, attributes, equipment, damage and death (no AI, so AI settings are not kept).
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final EntityEquipment equipment = new EntityEquipment();
    private double health = Attribute.MAX_HEALTH.getDefaultValue();

    protected LivingEntity() { }
    protected LivingEntity(UUID id) { super(id); }

    public AttributeInstance getAttribute(Attribute attribute) { return attributes.computeIfAbsent(attribute, AttributeInstance::new); }
    public double getHealth() { return health; }

    /** Health above the maximum is refused; zero kills. */
    public void setHealth(double value) {
        if (value < 0 || value > getAttribute(Attribute.MAX_HEALTH).getValue()) throw new IllegalArgumentException("Health must be between 0 and max health, but was " + value);
        health = value;
        if (health <= 0) die();
    }

    public void damage(double amount) { damage(amount, null); }

    /** Fires the damage event; what gets through lowers health, and may kill. */
    public void damage(double amount, Entity source) {
        if (isDead()) return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // The event's amount comes off health in full here, while Bukkit's damage also goes
        // through armor, resistance and the hurt cooldown.
        health = Math.max(0, health - event.getDamage());
        if (health <= 0) die();
    }

    /** Fires the death event, then the body is removed from the world. */
    private void die() {
        if (isDead()) return;
        setDead();
        // Drops are always empty and no experience is given, and a Player is removed like any mob;
        // Bukkit fills drops from loot and equipment, and fires PlayerDeathEvent for players, who
        // stay until they respawn.
        getServer().getPluginManager().callEvent(new EntityDeathEvent(this, new ArrayList<>(), 0));
        remove();
    }

    public void setAI(boolean value) { }
    public void setCollidable(boolean value) { }
    public void setRemoveWhenFarAway(boolean value) { }
    public void setCanPickupItems(boolean value) { }
    public EntityEquipment getEquipment() { return equipment; }
}
