/*
 * Gives a sandworm model clickable hit areas by keeping an invisible, AI-less slime at each
 * surface point of the model. tick() must be called repeatedly: it spawns missing boxes and
 * teleports the rest to their points. Damage to a box is cancelled, and a hit by an entity is
 * passed on to the worm entity. close() unregisters the listener and removes every box.
 */
package com.example.dunerealms;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Slime;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class WormHitboxes implements Listener, AutoCloseable {
    /**
     * Each box stores the worm's UUID string under this key.
     */
    static final NamespacedKey TARGET = new NamespacedKey("dunerealms", "worm_hitbox_target");
    private final Plugin owner; private final LivingEntity target; private final SandwormModel model; private final double size;
    private final List<Slime> boxes = new ArrayList<>();
    WormHitboxes(Plugin owner, LivingEntity target, SandwormModel model, double size) { this.owner=owner; this.target=target; this.model=model; this.size=size; Bukkit.getPluginManager().registerEvents(this, owner); }
    /**
     * Maps a hit entity to the worm it stands for. Untagged entities map to themselves, and a
     * malformed id gives null.
     */
    static Entity target(Entity entity) { String id = entity.getPersistentDataContainer().get(TARGET, PersistentDataType.STRING); if (id == null) return entity; try { return Bukkit.getEntity(UUID.fromString(id)); } catch (IllegalArgumentException ignored) { return null; } }
    void tick() {
        List<Location> points = model.surfacePositions();
        for (int i = 0; i < points.size(); i++) {
            // Each point is lowered by half the scale factor before the box is placed.
            Location point = points.get(i).clone().subtract(0, size * 0.5, 0);
            // A copy is kept for use inside the spawn lambda.
            int segment = i;
            // A box that was removed (chunk unload, a kill command) is spawned again in its place.
            if (i >= boxes.size() || !boxes.get(i).isValid()) {
                Slime box = point.getWorld().spawn(point, Slime.class, created -> {
                    // Head segment is widest; the body tapers towards the tail.
                    double width = segment == 0 ? 3.0 : Math.max(0.9, 3.0 - 2.1 * (segment - 1) / 13.0);
                    // Width times scale divided by 0.52, rounded up, at least 1: width 3 at scale
                    // 1 gives 5.77, which becomes 6.
                    created.setSize(Math.max(1, (int) Math.ceil(width * size / 0.52)));
                    created.setAI(false); created.setGravity(false); created.setSilent(true); created.setInvisible(true);
                    created.setCollidable(false); created.setPersistent(false); created.setRemoveWhenFarAway(false);
                    created.getAttribute(Attribute.MAX_HEALTH).setBaseValue(1024); created.setHealth(1024);
                    created.getPersistentDataContainer().set(TARGET, PersistentDataType.STRING, target.getUniqueId().toString());
                    created.setMetadata("NPC", new FixedMetadataValue(owner, true));
                });
                // If no box comes back, the rest of this pass stops and is retried on the next
                // tick.
                if (box == null) return;
                // Replacing in place keeps each list index matched to its segment.
                if (i < boxes.size()) boxes.set(i, box); else boxes.add(box);
            } else boxes.get(i).teleport(point);
        }
    }
    // Hitbox slimes never take damage themselves; hits are forwarded to the worm.
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true) public void damage(EntityDamageEvent event) {
        if (!boxes.contains(event.getEntity())) return;
        event.setCancelled(true);
        // Only entity-caused damage is passed on, with the original damager; other damage is just
        // cancelled.
        if (event instanceof EntityDamageByEntityEvent by && target.isValid() && !target.isDead()) target.damage(by.getDamage(), by.getDamager());
    }
    /**
     * Stops a box from splitting into smaller slimes.
     */
    @EventHandler public void split(SlimeSplitEvent event) { if (boxes.contains(event.getEntity())) event.setCancelled(true); }
    @Override public void close() { HandlerList.unregisterAll(this); boxes.forEach(Entity::remove); boxes.clear(); }
}
