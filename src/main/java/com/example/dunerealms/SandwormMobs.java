/*
 * Pairs each worm's visible sniffer body with an invisible husk brain that does the moving and
 * targeting, and links the two through UUID strings in each entity's persistent data. Spawning,
 * chunk loads and startup all end in link, which records the pair and may attach a block-display
 * model with hitboxes. A per-tick task moves each body onto its brain, drives the model and
 * hitboxes, and tears down pairs whose partner is gone or has left the arrakis world; death of
 * either half removes the other. Event handlers keep the brain from being damaged or burning, and
 * limit its targets to players in arrakis.
 */
package com.example.dunerealms;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Husk;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sniffer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.persistence.PersistentDataType;

// Tracks every live worm, keeping its two halves (sniffer body and husk brain)
// together across restarts, unloads, and death.
final class SandwormMobs implements Listener, AutoCloseable {
  private final DuneCore plugin;
  private final NamespacedKey wormKey, bodyKey, brainKey, modelKey;
  /**
   * Body UUID to brain UUID; the body UUID is also the key in models and hitboxes, so all three
   * maps share one worm id.
   */
  private final Map<UUID, UUID> pairs = new HashMap<>();
  private final Map<UUID, SandwormModel> models = new HashMap<>();
  /**
   * Models of worms that are gone; tick keeps animating them with no location, so they sink, and
   * drops each once its tick returns false.
   */
  private final List<SandwormModel> fading = new ArrayList<>();
  private final Map<UUID, WormHitboxes> hitboxes = new HashMap<>();
  private final WormTransport transport;

  SandwormMobs(DuneCore plugin, NamespacedKey wormKey) {
    this.plugin = plugin;
    this.wormKey = wormKey;
    this.bodyKey = new NamespacedKey(plugin, "sandworm_body");
    this.brainKey = new NamespacedKey(plugin, "sandworm_brain");
    this.modelKey = new NamespacedKey(plugin, "sandworm_model");
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
    // tick uses transport, which is assigned below; the first run is a tick later, after the
    // constructor has finished.
    plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    var arrakis = plugin.getServer().getWorld("arrakis");
    // The entity list is copied because restore spawns bodies and brains into this same world
    // while the list is being walked.
    if (arrakis != null)
      // Leftover model parts and hitboxes are removed; everything else is
      // offered to restore.
      new ArrayList<>(arrakis.getEntities()).forEach(
          e -> {
            var data = e.getPersistentDataContainer();
            if (data.has(modelKey, PersistentDataType.BYTE)
                || data.has(WormHitboxes.TARGET, PersistentDataType.STRING))
              e.remove();
            else restore(e);
          });
    transport = new WormTransport(plugin, wormKey, modelKey);
  }

  /**
   * Transport and hitboxes are closed, live and fading models are removed at once instead of
   * sinking, and each body still loaded is made visible again so it is not left invisible without
   * its model.
   */
  public void close() {
    transport.close();
    hitboxes.values().forEach(WormHitboxes::close);
    hitboxes.clear();
    models.values().forEach(SandwormModel::removeNow);
    fading.forEach(SandwormModel::removeNow);
    models.clear();
    fading.clear();
    for (var id : pairs.keySet())
      if (plugin.getServer().getEntity(id) instanceof Sniffer s) s.setInvisible(false);
    pairs.clear();
  }

  /**
   * A missing key counts as "display"; any other value makes the sniffer body itself the visible
   * worm.
   */
  private boolean displayModel() {
    return "display".equalsIgnoreCase(plugin.getConfig().getString("sandworms.model", "display"));
  }

  private void attachModel(Sniffer sniffer, Husk brain) {
    // restore can link the same body again after a reload, and this return keeps a second model
    // from being built.
    if (models.containsKey(sniffer.getUniqueId())) return;
    if (!displayModel()) {
      sniffer.setInvisible(false);
      return;
    }
    var start = brain.getLocation();
    if (start == null || start.getWorld() == null) return;
    // Without a target, face along the brain's own direction.
    var target = brain.getTarget();
    // For example, a brain at (0, 64, 0) facing +z with no target looks toward (0, 64, 1).
    var look = target != null ? target.getLocation() : start.clone().add(start.getDirection());
    try {
      // If the model cannot be built, the sniffer body stays visible instead.
      var model = new SandwormModel(start, look, modelKey);
      models.put(sniffer.getUniqueId(), model);
      // Hitboxes are keyed by the body id, like the model, so fadeModel can close them together.
      hitboxes.put(sniffer.getUniqueId(), new WormHitboxes(plugin, sniffer, model, 1.0));
      sniffer.setInvisible(true);
    } catch (RuntimeException e) {
      sniffer.setInvisible(false);
    }
  }

  /**
   * Both maps are emptied for the id, but the model is not removed at once: it starts sinking and
   * moves to fading. An id with no model or hitboxes does nothing.
   */
  private void fadeModel(UUID id) {
    var hit = hitboxes.remove(id);
    if (hit != null) hit.close();
    var model = models.remove(id);
    if (model != null) {
      model.sink();
      fading.add(model);
    }
  }

  Sniffer spawn(Location at, Player target) {
    // The brain is spawned first; if the body spawn or linking throws, the brain is removed and
    // the exception rethrown, so no lone husk is left behind.
    var brain = spawnBrain(at, target);
    try {
      var body = spawnBody(at, plugin.getConfig().getDouble("sandworms.health", 500D));
      link(body, brain);
      return body;
    } catch (RuntimeException e) {
      brain.remove();
      throw e;
    }
  }

  private Husk spawnBrain(Location at, Player target) {
    return at.getWorld()
        .spawn(
            at,
            Husk.class,
            brain -> {
              brain.setAdult();
              brain.setInvisible(true);
              brain.setSilent(true);
              brain.setCanPickupItems(false);
              // If the brain despawns, tick finds it missing and removes the body as well.
              brain.setRemoveWhenFarAway(true);
              brain.setCollidable(false);
              brain.getEquipment().clear();
              // "pending" marks the husk as a brain from its first tick, so the damage, combust
              // and target handlers apply before link writes the real body UUID; id returns null
              // for it.
              brain.getPersistentDataContainer().set(bodyKey, PersistentDataType.STRING, "pending");
              // Brain health does not follow the config, since damage to the brain is cancelled.
              brain.getAttribute(Attribute.MAX_HEALTH).setBaseValue(500.0);
              brain.setHealth(500.0);
              brain
                  .getAttribute(Attribute.ATTACK_DAMAGE)
                  .setBaseValue(plugin.getConfig().getDouble("sandworms.attack-damage", 8.0));
              brain
                  .getAttribute(Attribute.MOVEMENT_SPEED)
                  .setBaseValue(plugin.getConfig().getDouble("sandworms.movement-speed", 0.33));
              if (target != null) brain.setTarget(target);
            });
  }

  private Sniffer spawnBody(Location at, double health) {
    return at.getWorld()
        .spawn(
            at,
            Sniffer.class,
            body -> {
              // This marker is what onLoad, restore and the sniffer branch of restore look for.
              body.getPersistentDataContainer().set(wormKey, PersistentDataType.BYTE, (byte) 1);
              body.setAdult();
              // Without AI or gravity the body only moves when tick teleports it onto the brain.
              body.setAI(false);
              body.setGravity(false);
              body.setCollidable(false);
              body.setSilent(true);
              body.setRemoveWhenFarAway(false);
              body.setCustomName(ChatColor.GOLD + "Shai-Hulud | Sandworm");
              body.setCustomNameVisible(true);
              body.getAttribute(Attribute.MAX_HEALTH)
                  .setBaseValue(plugin.getConfig().getDouble("sandworms.health", 500.0));
              // Health is clamped to [1, max]: restoring from a husk with 800 health under a max
              // of 500 gives 500, and 0 gives 1, so the body never spawns dead.
              body.setHealth(
                  Math.max(
                      1.0,
                      Math.min(health, body.getAttribute(Attribute.MAX_HEALTH).getValue())));
              body.getAttribute(Attribute.SCALE)
                  .setBaseValue(plugin.getConfig().getDouble("sandworms.scale", 3.5));
            });
  }

  /**
   * Both directions are stored so either half, loaded alone, can find the other; restore relinks
   * only when the two ids point at each other.
   */
  private void link(Sniffer body, Husk brain) {
    body.getPersistentDataContainer()
        .set(brainKey, PersistentDataType.STRING, brain.getUniqueId().toString());
    brain
        .getPersistentDataContainer()
        .set(bodyKey, PersistentDataType.STRING, body.getUniqueId().toString());
    pairs.put(body.getUniqueId(), brain.getUniqueId());
    attachModel(body, brain);
  }

  /**
   * Returns null for a missing value or for text that is not a UUID, such as "pending".
   */
  private UUID id(Entity e, NamespacedKey key) {
    var s = e.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    try {
      return s == null ? null : UUID.fromString(s);
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  @EventHandler
  public void onLoad(EntityAddToWorldEvent e) {
    var entity = e.getEntity();
    if (!entity.getPersistentDataContainer().has(wormKey, PersistentDataType.BYTE)
        && !entity.getPersistentDataContainer().has(bodyKey, PersistentDataType.STRING)) return;
    // Restoring waits 20 ticks so the partner entity has a chance to load too, and is skipped if
    // the entity is no longer valid by then.
    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
      if (entity.isValid()) restore(entity);
    }, 20L);
  }

  private void restore(Entity entity) {
    if (!entity.getWorld().getName().equalsIgnoreCase("arrakis")) return;
    if (entity instanceof Husk host
        && host.getPersistentDataContainer().has(wormKey, PersistentDataType.BYTE)) {
      // A husk carrying the body marker is turned into a brain: a sniffer body takes over its spot
      // and health, and the husk loses the marker and is stripped down.
      var body = spawnBody(host.getLocation(), host.getHealth());
      host.getPersistentDataContainer().remove(wormKey);
      host.setInvisible(true);
      host.setSilent(true);
      host.setCollidable(false);
      host.setCustomNameVisible(false);
      host.getEquipment().clear();
      host.getAttribute(Attribute.SCALE).setBaseValue(1.0);
      link(body, host);
    } else if (entity instanceof Sniffer body
        && body.getPersistentDataContainer().has(wormKey, PersistentDataType.BYTE)) {
      // A body relinks only to a brain whose stored body id matches this body.
      var brainId = id(body, brainKey);
      if (brainId != null
          && plugin.getServer().getEntity(brainId)
              instanceof Husk brain
          && body.getUniqueId().equals(id(brain, bodyKey))) link(body, brain);
      // A body without a brain id, or whose brain is still missing once the
      // body has lived a second, gets a new brain.
      else if (brainId == null || body.getTicksLived() >= 20) link(body, spawnBrain(body.getLocation(), null));
    } else if (entity instanceof Husk brain
        && brain.getPersistentDataContainer().has(bodyKey, PersistentDataType.STRING)) {
      // A brain relinks the same way; one whose body is still missing after 20 ticks is removed.
      var bodyId = id(brain, bodyKey);
      if (bodyId != null
          && plugin.getServer().getEntity(bodyId)
              instanceof Sniffer body
          && brain.getUniqueId().equals(id(body, brainKey))) link(body, brain);
      else if (brain.getTicksLived() >= 20) brain.remove();
    }
  }

  private void tick() {
    transport.tick();
    fading.removeIf(model -> !model.tick(null));
    // Iterates over a copy because entries are removed inside the loop.
    for (var entry : new ArrayList<>(pairs.entrySet())) {
      var body = plugin.getServer().getEntity(entry.getKey());
      var brain = plugin.getServer().getEntity(entry.getValue());
      // Body gone: the brain is removed with it and the model sinks.
      if (!(body instanceof Sniffer sniffer)) {
        if (brain != null && brain.isValid()) brain.remove();
        pairs.remove(entry.getKey());
        fadeModel(entry.getKey());
        continue;
      }
      // Brain gone: the body is removed too.
      if (!(brain instanceof Husk host)) {
        if (sniffer.isValid()) sniffer.remove();
        pairs.remove(entry.getKey());
        fadeModel(entry.getKey());
      } else if (!sniffer.isValid()
          || sniffer.isDead()
          || !host.isValid()
          || host.isDead()) {
        // Skip this tick while either half is not valid.
      } else if (!host.getWorld().getName().equalsIgnoreCase("arrakis")) {
        // A brain that has left arrakis takes its body with it.
        host.remove();
        sniffer.remove();
        pairs.remove(entry.getKey());
        fadeModel(entry.getKey());
      } else {
        // The body is placed on the brain every tick; pitch 0 keeps it level whatever the brain is
        // doing.
        sniffer.teleport(host.getLocation());
        // The body faces the way the brain faces.
        sniffer.setRotation(host.getLocation().getYaw(), 0F);
        var model = models.get(entry.getKey());
        // The model follows the brain's location, not the body's.
        if (model != null) model.tick(host.getLocation());
        var hit = hitboxes.get(entry.getKey());
        if (hit != null) hit.tick();
      }
    }
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void onBodyDamage(EntityDamageEvent e) {
    // Runs at MONITOR and skips cancelled events, so only damage that went through flashes; brain
    // damage is cancelled at HIGHEST, and brain ids are not keys in models anyway.
    var model = models.get(e.getEntity().getUniqueId());
    if (model != null) model.flash();
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onBrainDamage(EntityDamageEvent e) {
    // The brain never takes damage.
    if (e.getEntity().getPersistentDataContainer().has(bodyKey, PersistentDataType.STRING))
      e.setCancelled(true);
  }

  @EventHandler
  public void onBrainCombust(EntityCombustEvent e) {
    if (e.getEntity().getPersistentDataContainer().has(bodyKey, PersistentDataType.STRING))
      e.setCancelled(true);
  }

  @EventHandler
  public void onBrainTarget(EntityTargetLivingEntityEvent e) {
    if (!e.getEntity().getPersistentDataContainer().has(bodyKey, PersistentDataType.STRING))
      return;
    // The brain may only target players in Arrakis.
    if (e.getTarget() != null
        && (!(e.getTarget() instanceof Player)
            || !e.getTarget().getWorld().getName().equalsIgnoreCase("arrakis"))) e.setCancelled(true);
  }

  @EventHandler
  public void onDeath(EntityDeathEvent e) {
    var entity = e.getEntity();
    // A sniffer reads its brain id, anything else its body id; entities with neither return null
    // and are left alone.
    var other = entity instanceof Sniffer ? id(entity, brainKey) : id(entity, bodyKey);
    if (other == null) return;
    // Neither half drops items or experience.
    e.getDrops().clear();
    e.setDroppedExp(0);
    var mate = plugin.getServer().getEntity(other);
    // The partner is removed rather than killed.
    if (mate != null) mate.remove();
    // pairs is keyed by the body UUID, so when the brain dies the stored body id is used.
    var wormId = entity instanceof Sniffer ? entity.getUniqueId() : other;
    pairs.remove(wormId);
    fadeModel(wormId);
  }
}
