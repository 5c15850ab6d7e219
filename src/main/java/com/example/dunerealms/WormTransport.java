/*
 * Turns a wild Sniffer into a tamed, rideable half-scale HappyGhast in the "arrakis" world. The
 * ghast is drawn by a SandwormModel with WormHitboxes, and extra riders sit on invisible armor
 * stands. Each owned ghast maps by UUID to a Rig, which is built at construction, on entity load
 * and on right-click. The caller must invoke tick regularly: it holds the body on the ground,
 * advances model and hitboxes, moves seats, and drops rigs whose body is gone. Other handlers
 * block placing the taming item, suffocation, cross-world teleports and death drops, and close
 * tears down every rig.
 */
package com.example.dunerealms;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import io.papermc.paper.entity.TeleportFlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HappyGhast;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sniffer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class WormTransport implements Listener, AutoCloseable {
    /**
     * The presence of this string, the owner's UUID, is what marks an entity as an owned worm in
     * every handler.
     */
    static final NamespacedKey OWNER = new NamespacedKey("dunerealms", "riding_worm_owner");
    /**
     * Holds the UUID of the ghast a seat stand belongs to; the constructor removes any entity that
     * carries this key.
     */
    static final NamespacedKey SEAT = new NamespacedKey("dunerealms", "riding_worm_seat");
    private static final NamespacedKey EI = new NamespacedKey("executableitems", "ei-id");
    /**
     * Counts passengers on the body plus passengers on all seats, so at most MAX_RIDERS - 1 stands
     * exist per rig.
     */
    static final int MAX_RIDERS = 16;

    private final Plugin plugin;
    private final NamespacedKey wild;
    private final NamespacedKey modelKey;
    private final Map<UUID, Rig> rigs = new HashMap<>();
    /**
     * Player UUID to the server tick of that player's last conversion attempt, pruned in tick once
     * the player is offline.
     */
    private final Map<UUID, Integer> actions = new HashMap<>();

    private final class Rig {
        final HappyGhast body;
        final SandwormModel model;
        final WormHitboxes hitboxes;
        final List<ArmorStand> seats = new ArrayList<>();
        Rig(HappyGhast body) {
            this.body = body;
            // The model is aimed from the body toward a point one block ahead along its facing, at
            // scale 0.5.
            this.model = new SandwormModel(body.getLocation(),
                body.getLocation().clone().add(body.getLocation().getDirection()), modelKey, 0.5);
            this.model.tick(body.getLocation());
            this.hitboxes = new WormHitboxes(plugin, body, model, 0.5);
            this.hitboxes.tick();
            // Hidden so that only the model is seen; close makes the body visible again.
            body.setInvisible(true);
        }
        int riders() {
            return body.getPassengers().size()
                + seats.stream().mapToInt(stand -> stand.getPassengers().size()).sum();
        }
        /**
         * Stands are ejected before removal so riders are not left on removed entities; a
         * still-valid body stays behind as a plain visible ghast with AI off.
         */
        void close() {
            for (ArmorStand stand : seats) {
                stand.eject();
                stand.remove();
            }
            hitboxes.close();
            model.removeNow();
            body.eject();
            if (body.isValid()) {
                body.setAI(false);
                body.setInvisible(false);
            }
        }
    }

    WormTransport(Plugin plugin, NamespacedKey wild, NamespacedKey modelKey) {
        this.plugin = plugin;
        this.wild = wild;
        this.modelKey = modelKey;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        World world = Bukkit.getWorld("arrakis");
        if (world != null) {
            for (Entity entity : world.getEntities()) {
                // Rigs for owned ghasts are rebuilt here because the rig map starts empty, and
                // leftover seat stands are removed, since new rigs never know them.
                if (entity instanceof HappyGhast ghast && owned(ghast)) {
                    restore(ghast);
                } else if (entity.getPersistentDataContainer().has(SEAT, PersistentDataType.STRING)) {
                    entity.remove();
                }
            }
        }
        plugin.getLogger().info("Native worm transport active; half-size model, " + MAX_RIDERS
            + " riders and body damage routing");
    }

    private static boolean owned(Entity e) {
        return e.getPersistentDataContainer().has(OWNER, PersistentDataType.STRING);
    }

    private void restore(HappyGhast e) {
        // Idempotent: an existing rig or an invalid entity leaves the map unchanged.
        if (e.isValid() && !rigs.containsKey(e.getUniqueId())) rigs.put(e.getUniqueId(), new Rig(e));
    }

    void tick() {
        // Iterates over a copy so dead rigs can be removed from the map inside the loop.
        for (Map.Entry<UUID, Rig> entry : new ArrayList<>(rigs.entrySet())) {
            Rig rig = entry.getValue();
            HappyGhast body = rig.body;
            if (!body.isValid() || body.isDead()) {
                rig.close();
                rigs.remove(entry.getKey());
                continue;
            }
            // A body outside ticking range is skipped, leaving its model, hitboxes and seats where
            // they were.
            if (!body.isTicking()) continue;
            Location at = body.getLocation();
            // The rig is kept off-world, but all riders of the body are thrown off each tick.
            if (!body.getWorld().getName().equals("arrakis")) {
                body.eject();
                continue;
            }
            // Keep the worm on the sand surface
            int x = at.getBlockX(), z = at.getBlockZ();
            // Height is queried only in loaded chunks. Example: if the highest block is at Y 64,
            // ground is 65; a body at 65.3 is off by 0.3 and snaps down, while one at 65.2 is left
            // alone.
            if (body.getWorld().isChunkLoaded(x >> 4, z >> 4)) {
                double ground = body.getWorld().getHighestBlockYAt(x, z) + 1;
                if (Math.abs(at.getY() - ground) > 0.25) {
                    at.setY(ground);
                    body.teleport(at, TeleportFlag.EntityState.RETAIN_PASSENGERS);
                }
            }
            // AI runs only while someone rides the body, so a riderless worm stays put.
            body.setAI(!body.getPassengers().isEmpty());
            rig.model.tick(body.getLocation());
            rig.hitboxes.tick();
            List<Location> positions = rig.model.surfacePositions();
            // Seats are only moved when the model reports surface positions.
            for (int i = 0; i < rig.seats.size() && !positions.isEmpty(); i++) {
                ArmorStand seat = rig.seats.get(i);
                if (seat.isValid()) {
                    Location pos = seatPosition(positions, i);
                    seat.teleport(pos, TeleportFlag.EntityState.RETAIN_PASSENGERS);
                }
            }
        }
        actions.entrySet().removeIf(e -> Bukkit.getPlayer(e.getKey()) == null);
    }

    /**
     * Seats pair up along the model: i=0 and i=1 use position 1, i=2 and i=3 use position 2, with
     * even i offset by -0.32 and odd i by +0.32 sideways along (cos yaw, sin yaw), 0.70 up.
     * Indexes past the list clamp to its last entry.
     */
    static Location seatPosition(List<Location> positions, int i) {
        Location at = positions.get(Math.min(positions.size() - 1, 1 + i / 2)).clone();
        double side = i % 2 == 0 ? -0.32 : 0.32;
        double yaw = Math.toRadians(at.getYaw());
        return at.add(Math.cos(yaw) * side, 0.70, Math.sin(yaw) * side);
    }

    /**
     * The consumer configures the ghast before it enters the world. If the sniffer is not dead
     * after setHealth(0), or any step throws, the new rig and ghast are discarded; null then means
     * no conversion.
     */
    HappyGhast convert(Sniffer body, UUID owner) {
        HappyGhast ghast = body.getWorld().spawn(body.getLocation(), HappyGhast.class, e -> {
            e.setAdult(); e.setAgeLock(true); e.setSilent(true); e.setRemoveWhenFarAway(false);
            e.getPersistentDataContainer().set(OWNER, PersistentDataType.STRING, owner.toString());
            e.getPersistentDataContainer().set(
                new NamespacedKey("dunerealms", "tamed_from"), PersistentDataType.STRING,
                body.getUniqueId().toString());
            e.setCustomName(ChatColor.GOLD + "Tamed Shai-Hulud");
            e.setCustomNameVisible(true);
            e.getAttribute(Attribute.SCALE).setBaseValue(0.5);
            e.getAttribute(Attribute.MAX_HEALTH).setBaseValue(250.0);
            e.setHealth(250);
            e.getEquipment().setItem(EquipmentSlot.BODY, new ItemStack(Material.BROWN_HARNESS));
        });
        if (ghast == null) return null;
        try {
            restore(ghast);
            body.setHealth(0);
            if (body.isDead()) return ghast;
        } catch (RuntimeException failure) {
            Rig rig = rigs.remove(ghast.getUniqueId());
            if (rig != null) rig.close();
            ghast.remove();
            throw failure;
        }
        Rig rig = rigs.remove(ghast.getUniqueId());
        if (rig != null) rig.close();
        ghast.remove();
        return null;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void interact(PlayerInteractEntityEvent event) {
        // Handling stops when the click does not resolve through WormHitboxes.target or lands
        // outside arrakis.
        Entity target = WormHitboxes.target(event.getRightClicked());
        if (target == null || !target.getWorld().getName().equals("arrakis")) return;
        Player player = event.getPlayer();
        ItemStack held = player.getInventory().getItem(event.getHand());
        // The held item's executableitems id, or null when the item has no meta.
        String id = held.hasItemMeta()
            ? held.getItemMeta().getPersistentDataContainer().get(EI, PersistentDataType.STRING) : null;
        // Conversion needs a Sniffer with the wild byte marker and the contaminated spice item in
        // the clicking hand.
        if (target instanceof Sniffer body && target.getPersistentDataContainer()
                .has(wild, PersistentDataType.BYTE) && "contaminated_spice_block".equals(id)) {
            event.setCancelled(true);
            // Clicks within 5 server ticks of the last conversion attempt are ignored; the -100
            // default lets the first click through.
            if (actions.getOrDefault(player.getUniqueId(), -100) > Bukkit.getCurrentTick() - 5
                    || body.isDead()) return;
            // Stored before converting, so failed attempts also start the cooldown.
            actions.put(player.getUniqueId(), Bukkit.getCurrentTick());
            HappyGhast ghast = convert(body, player.getUniqueId());
            if (ghast == null) return;
            // The item is only consumed after a successful conversion, and never in creative mode.
            if (player.getGameMode() != GameMode.CREATIVE) {
                held.setAmount(held.getAmount() - 1);
                player.getInventory().setItem(event.getHand(), held);
            }
            Plugin translator = Bukkit.getPluginManager().getPlugin("JarvisTranslator");
            // The quest hook is called by reflection; only a reflective failure is caught and
            // logged, and other exceptions propagate.
            if (translator != null && translator.isEnabled()) try {
                translator.getClass().getMethod("recordHusbandryActivity", Player.class,
                    String.class, UUID.class, int.class).invoke(translator, player,
                    "husbandry_large_worm", body.getUniqueId(), 1);
            } catch (ReflectiveOperationException failure) {
                translator.getLogger().warning("Large worm quest receipt unavailable");
            }
            player.sendMessage(ChatColor.GOLD + "Shai-Hulud is tamed. Right-click to board; up to "
                + MAX_RIDERS + " riders. The owner takes the harness.");
            return;
        }
        // From here on, the click is a boarding attempt on an owned worm.
        if (!(target instanceof HappyGhast ghast) || !owned(ghast)) return;
        event.setCancelled(true);
        // The event is already cancelled, so off-hand clicks, riders already in a vehicle and
        // sneaking players are blocked without boarding.
        if (event.getHand() != EquipmentSlot.HAND || player.isInsideVehicle()
                || player.isSneaking()) return;
        // Restoring here covers a ghast whose rig was not rebuilt yet.
        restore(ghast);
        Rig rig = rigs.get(ghast.getUniqueId());
        if (rig == null) return;
        if (rig.riders() >= MAX_RIDERS) {
            player.sendMessage(ChatColor.RED + "All " + MAX_RIDERS + " worm seats are occupied.");
            return;
        }
        // The owner takes the body itself only while it has no passenger; otherwise the owner gets
        // a seat like anyone else.
        if (player.getUniqueId().toString().equals(
                ghast.getPersistentDataContainer().get(OWNER, PersistentDataType.STRING))
                && ghast.getPassengers().isEmpty()) {
            ghast.setAI(true);
            ghast.addPassenger(player);
            return;
        }
        // Stands discarded with their chunk are dropped; free stands are reused before a new one
        // is spawned.
        rig.seats.removeIf(stand -> !stand.isValid());
        ArmorStand seat = rig.seats.stream().filter(e -> e.getPassengers().isEmpty())
            .findFirst().orElse(null);
        if (seat == null) {
            // One rider slot belongs to the body itself
            if (rig.seats.size() >= MAX_RIDERS - 1) return;
            List<Location> positions = rig.model.surfacePositions();
            // Without model positions, the stand spawns at the ghast's location until tick moves
            // it.
            Location at = positions.isEmpty() ? ghast.getLocation()
                : seatPosition(positions, rig.seats.size());
            seat = at.getWorld().spawn(at, ArmorStand.class, e -> {
                e.setVisible(false); e.setSmall(true); e.setMarker(true); e.setGravity(false);
                // Not persistent, so stands are not saved with their chunk.
                e.setInvulnerable(true); e.setSilent(true); e.setPersistent(false);
                e.getPersistentDataContainer().set(SEAT, PersistentDataType.STRING,
                    ghast.getUniqueId().toString());
            });
            if (seat == null) return;
            rig.seats.add(seat);
        }
        seat.addPassenger(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void placement(BlockPlaceEvent e) {
        ItemStack item = e.getItemInHand();
        if (item.hasItemMeta() && "contaminated_spice_block".equals(
                item.getItemMeta().getPersistentDataContainer().get(EI, PersistentDataType.STRING)))
            e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void suffocation(EntityDamageEvent e) {
        // Owned worms are pinned to the ground surface by tick and take no suffocation damage.
        if (owned(e.getEntity()) && e.getCause() == EntityDamageEvent.DamageCause.SUFFOCATION)
            e.setCancelled(true);
    }
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void portal(EntityTeleportEvent e) {
        // Blocks any teleport of an owned worm whose destination world is not arrakis.
        if (owned(e.getEntity()) && e.getTo() != null && !e.getTo().getWorld().getName().equals("arrakis"))
            e.setCancelled(true);
    }
    @EventHandler
    public void load(EntityAddToWorldEvent e) {
        if (e.getEntity() instanceof HappyGhast ghast && owned(ghast))
            Bukkit.getScheduler().runTask(plugin, () -> restore(ghast));
    }
    @EventHandler
    public void death(EntityDeathEvent e) {
        if (owned(e.getEntity())) {
            // An owned worm dies with no drops or experience, and its rig is closed at once
            // instead of waiting for tick.
            e.getDrops().clear();
            e.setDroppedExp(0);
            Rig rig = rigs.remove(e.getEntity().getUniqueId());
            if (rig != null) rig.close();
        }
    }

    @Override
    public void close() {
        // Listeners are unregistered first, so no handler runs against rigs that are being torn
        // down.
        HandlerList.unregisterAll(this);
        rigs.values().forEach(Rig::close);
        rigs.clear();
        actions.clear();
    }
}
