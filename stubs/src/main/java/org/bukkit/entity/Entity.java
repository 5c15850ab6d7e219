// Stand-in for Bukkit's Entity: position, passengers, data container, name and visibility; no physics or AI,
// and what only sound or rendering would use is not kept.
package org.bukkit.entity;

import io.papermc.paper.entity.TeleportFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {
    private final UUID id;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private Entity vehicle;
    private boolean valid, dead, invisible, glowing;
    private String customName;
    private int ticksLived;

    protected Entity() { this(UUID.randomUUID()); }
    protected Entity(UUID id) { this.id = id; }

    /** Host side: sets where the entity is before it is added to a world. */
    public void place(Location at) { location = at.clone(); }
    /** Host side: the entity is now in the world. */
    public void added(World world) { valid = true; }
    /** Host side: a player's respawn, as a new body at a place that is alive and has lived no ticks. */
    public void respawn(Location at) { remove(); dead = false; ticksLived = 0; place(at); at.getWorld().add(this); }
    /** Host side: one server tick passes for the entity. */
    public void tickLived() { ticksLived++; }

    public UUID getUniqueId() { return id; }
    public String getName() { return customName != null ? customName : getClass().getSimpleName(); }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Server getServer() { return getWorld().getServer(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isValid() { return valid && !dead; }
    public boolean isDead() { return dead || !valid; }
    protected void setDead() { dead = true; }
    public boolean isTicking() { return isValid() && getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4); }
    public int getTicksLived() { return ticksLived; }

    public boolean teleport(Location to) { return teleport(to, new TeleportFlag[0]); }

    /** Refused for an entity carrying passengers unless they are kept; kept passengers move along. */
    public boolean teleport(Location to, TeleportFlag... flags) {
        boolean retain = List.of(flags).contains(TeleportFlag.EntityState.RETAIN_PASSENGERS);
        if (!passengers.isEmpty() && !retain) return false;
        if (vehicle != null) vehicle.removePassenger(this);
        World from = location.getWorld();
        location = to.clone();
        if (valid && from != to.getWorld()) { from.remove(this); to.getWorld().add(this); }
        for (Entity passenger : passengers) passenger.location = to.clone();
        return true;
    }

    public void setRotation(float yaw, float pitch) { location.setYaw(yaw); location.setPitch(pitch); }

    public void remove() {
        eject();
        if (vehicle != null) vehicle.removePassenger(this);
        if (valid) location.getWorld().remove(this);
        valid = false;
    }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger)) return false;
        if (passenger.vehicle != null) passenger.vehicle.removePassenger(passenger);
        passengers.add(passenger);
        passenger.vehicle = this;
        return true;
    }
    public boolean removePassenger(Entity passenger) { passenger.vehicle = null; return passengers.remove(passenger); }
    public boolean eject() { boolean had = !passengers.isEmpty(); new ArrayList<>(passengers).forEach(this::removePassenger); return had; }
    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public void setCustomNameVisible(boolean visible) { }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean value) { invisible = value; }
    public void setSilent(boolean value) { }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean value) { glowing = value; }
    public void setGravity(boolean value) { }
    public void setPersistent(boolean value) { }
    /**
     * Not kept, so damage() still hurts the entity here, unlike Bukkit, where an invulnerable
     * entity takes no ordinary damage.
     */
    public void setInvulnerable(boolean value) { }
    /**
     * The value is dropped here, unlike Bukkit, which keeps it for getMetadata and hasMetadata.
     */
    public void setMetadata(String key, FixedMetadataValue value) { }
}
