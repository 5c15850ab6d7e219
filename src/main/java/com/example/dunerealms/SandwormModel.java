/*
 * Builds a worm from non-persistent block displays, a head group and 14 tapering segments, spawned
 * 8 blocks underground, and animates them from a trail of head positions. The constructor lays the
 * trail out behind the head, facing away from the target. Each tick with a location puts the new
 * head position at the trail front and trims it; without one the model sinks. The model rises over
 * 25 ticks, sinks over 30 after sink, then removes its parts and reports false. flash makes the
 * head glow red for six ticks.
 */
package com.example.dunerealms;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// Visual-only worm model built from non-persistent block displays that follow
// a trail of recent head positions.
final class SandwormModel {
  private static final int SEGMENTS = 14, RISE_TICKS = 25, SINK_TICKS = 30;
  /**
   * Segment seams sit 1.45 apart along the trail; the head is lifted 2 blocks above its trail
   * point and is a cube 3.4 on a side.
   */
  private static final double GAP = 1.45, HEAD_LIFT = 2.0, HEAD = 3.4;

  private final World world;
  private final NamespacedKey partKey;
  private final List<BlockDisplay> head = new ArrayList<>();
  private final List<BlockDisplay> body = new ArrayList<>();
  private final Deque<Location> path = new ArrayDeque<>();
  private final double size;
  private Location last;
  private float yaw;
  /**
   * sinking is -1 until sink is called, then counts up each tick toward SINK_TICKS.
   */
  private int age, sinking = -1, flash;

  SandwormModel(Location spawn, Location initialTarget, NamespacedKey partKey) {
    this(spawn, initialTarget, partKey, 1D);
  }

  SandwormModel(Location spawn, Location initialTarget, NamespacedKey partKey, double scale) {
    // Scale must lie in (0, 1]; NaN and infinity fail the finiteness check.
    if (!Double.isFinite(scale) || scale <= 0 || scale > 1D)
      throw new IllegalArgumentException("Invalid worm model scale");
    size = scale;
    // Scaled-down models skip the rise animation.
    if (scale < 1D) age = RISE_TICKS;
    world = spawn.getWorld();
    this.partKey = partKey;
    last = spawn.clone();
    var dx = spawn.getX() - initialTarget.getX();
    var dz = spawn.getZ() - initialTarget.getZ();
    // Face the target and lay the initial trail out behind the head.
    var distance = Math.hypot(dx, dz);
    // With the target almost on the spawn point, the heading falls back to +x.
    if (distance < 0.01) {
      dx = 1D;
      dz = 0D;
      distance = 1D;
    }
    dx /= distance;
    dz /= distance;
    // dx, dz point from the target to the spawn, so the head faces their negation. With the target
    // due +z, dz is -1 and yawOf(0, 1) gives 0.
    yaw = yawOf(-dx, -dz);
    // At scale 1 the trail has points every 0.5 from 0 to 24.0, 49 in all.
    for (double d = 0; d <= 24.3 * scale; d += 0.5 * scale) {
      var bx = (int) Math.floor(spawn.getX() + dx * d);
      var bz = (int) Math.floor(spawn.getZ() + dz * d);
      // Never load a chunk just to find the surface height.
      var y =
          world.isChunkLoaded(bx >> 4, bz >> 4)
              ? world.getHighestBlockYAt(bx, bz) + 1
              : spawn.getY();
      path.addLast(new Location(world, spawn.getX() + dx * d, y, spawn.getZ() + dz * d));
    }
    // Parts start 8 blocks down, matching the depth tick uses at the start of the rise.
    var buried = spawn.clone().subtract(0, 8, 0);
    try {
      var headHalf = (float) (HEAD / 2);
      head.add(part(buried, Material.TERRACOTTA, new Vector3f(-headHalf, -headHalf, -headHalf), new Vector3f((float) HEAD, (float) HEAD, (float) HEAD)));
      head.add(part(buried, Material.BLACK_CONCRETE, new Vector3f(-1.35F, -1.35F, headHalf), new Vector3f(2.7F, 2.7F, .12F)));
      head.add(part(buried, Material.SHROOMLIGHT, new Vector3f(-.45F, -.45F, headHalf + .13F), new Vector3f(.9F, .9F, .08F)));
      for (var tooth = 0; tooth < 10; tooth++) {
        var angle = Math.PI * 2 * tooth / 10;
        // Ten teeth on a unit circle on the front face, each 0.26 wide and centred by the 0.13
        // offset.
        head.add(part(buried, Material.BONE_BLOCK, new Vector3f((float) Math.cos(angle) - .13F, (float) Math.sin(angle) - .13F, headHalf + .05F), new Vector3f(.26F, .26F, .55F)));
      }
      for (var segment = 0; segment < SEGMENTS; segment++) {
        // Segments taper from 3 at segment 0 to 0.9 at segment 13.
        var segmentSize = (float) (3 - 2.1 * segment / (SEGMENTS - 1));
        body.add(part(buried, (segment & 1) == 0 ? Material.TERRACOTTA : Material.BROWN_TERRACOTTA, new Vector3f(-segmentSize / 2, -segmentSize * .45F, -segmentSize / 2), new Vector3f(segmentSize, segmentSize, segmentSize)));
      }
    } catch (RuntimeException e) {
      // Parts already spawned are removed so a failed build leaves no displays behind.
      removeNow();
      throw e;
    }
  }

  private BlockDisplay part(Location at, Material material, Vector3f translation, Vector3f scale) {
    var d =
        world.spawn(
            at,
            BlockDisplay.class,
            v -> {
              v.setBlock(material.createBlockData());
              // size scales both the offset and the size of each part.
              v.setTransformation(new Transformation(new Vector3f(translation).mul((float) size), new Quaternionf(), new Vector3f(scale).mul((float) size), new Quaternionf()));
              v.setPersistent(false);
              v.setTeleportDuration(3);
              // Limit how far away the parts render.
              v.setViewRange(2F);
              if (material == Material.SHROOMLIGHT)
                v.setBrightness(new Display.Brightness(15, 15));
              v.getPersistentDataContainer().set(partKey, PersistentDataType.BYTE, (byte) 1);
            });
    if (d == null) throw new IllegalStateException("block display could not be spawned");
    return d;
  }

  void flash() {
    flash = 6;
  }

  void sink() {
    // Calling sink again does not restart the count.
    if (sinking < 0) sinking = 0;
  }

  void removeNow() {
    head.forEach(Entity::remove);
    body.forEach(Entity::remove);
    head.clear();
    body.clear();
  }

  // Returns false once the model has fully sunk and its parts are removed.
  boolean tick(Location logical) {
    age++;
    if (logical == null) sink();
    else if (sinking < 0) {
      var front = path.peekFirst();

      // Only record a new trail point once the head has actually moved.
      if (front == null || front.distanceSquared(logical) > 0.04) {
        if (front != null) {
          var dx = logical.getX() - front.getX();
          var dz = logical.getZ() - front.getZ();
          if (dx * dx + dz * dz > 0.0004) yaw = yawOf(dx, dz);
        }
        path.addFirst(logical.clone());
        trim();
      }
      last = logical.clone();
    }
    var counted = sinking >= 0;

    // After sink, ticks 1 to 30 are drawn; the 31st removes the parts and returns false.
    if (counted && ++sinking > SINK_TICKS) {
      removeNow();
      return false;
    }
    var buried =
        counted ? 8D * sinking / SINK_TICKS : Math.max(0D, 8D * (1 - age / (double) RISE_TICKS));
    var headLocation = last.clone().add(0, (HEAD_LIFT - buried) * size, 0);
    headLocation.setYaw(yaw);
    headLocation.setPitch(-20F);
    var glowing = flash > 0;
    if (flash > 0) flash--;
    for (var part : head) {
      part.teleport(headLocation);
      if (part.isGlowing() != glowing) {
        part.setGlowing(glowing);
        part.setGlowColorOverride(glowing ? Color.RED : null);
      }
    }
    // Each segment goes at the first trail point at least (2.3 + 1.45 × index) × size along the
    // trail from the front, 21.15 for the last segment at scale 1; if the trail runs out, the rest
    // stack on its end point.
    var samples = path.iterator();
    var previous = samples.hasNext() ? samples.next() : last;
    var at = last;
    var accumulated = 0D;
    for (var index = 0; index < body.size(); index++) {
      var seam = (2.3 + index * GAP) * size;
      while (accumulated < seam && samples.hasNext()) {
        var next = samples.next();
        accumulated += Math.hypot(next.getX() - previous.getX(), next.getZ() - previous.getZ());
        previous = next;
      }
      var location = previous.clone().subtract(0, buried * size, 0);
      // Each segment faces the segment ahead of it, or the head position for the first.
      location.setYaw(yawOf(at.getX() - previous.getX(), at.getZ() - previous.getZ()));
      location.setPitch(0F);
      body.get(index).teleport(location);
      at = previous;
    }

    // Light sand every fourth tick once the model is under a block deep and not sinking; heavier
    // bursts every third sinking tick.
    if (age % 4 == 0 && sinking < 0 && buried < 1D) world.spawnParticle(Particle.BLOCK, last, 25, 1.6, .2, 1.6, Material.SAND.createBlockData());
    if (counted && sinking % 3 == 0) world.spawnParticle(Particle.BLOCK, last, 60, 2.2, .5, 2.2, Material.SAND.createBlockData());
    return true;
  }

  /**
   * Walks the trail until it is longer than 29.7 × size, past the last segment's seam, then keeps
   * that many points plus two, capped at 254, and drops older points.
   */
  private void trim() {
    var length = 0D;
    Location previous = null;
    var points = 0;
    for (var sample : path) {
      if (previous != null) {
        length += Math.hypot(sample.getX() - previous.getX(), sample.getZ() - previous.getZ());
      }
      previous = sample;
      points++;
      if (length > 29.7 * size) break;
    }
    var keep = Math.min(points, 254);
    while (path.size() > keep + 2) path.removeLast();
  }

  // Minecraft yaw for a horizontal heading (dx, dz).
  private static float yawOf(double dx, double dz) {
    // yawOf(0, 1) is 0 and yawOf(1, 0) is -90, following Minecraft's convention that yaw 0 faces
    // +z.
    return (float) Math.toDegrees(Math.atan2(-dx, dz));
  }

  // Head and body segment positions; empty once the parts have been removed.
  List<Location> surfacePositions() {
    // The head's first part, the large cube, comes first, then the segments from front to tail.
    var out = new ArrayList<Location>();
    if (!head.isEmpty()) out.add(head.getFirst().getLocation());
    for (var display : body) out.add(display.getLocation());
    return out;
  }
}
