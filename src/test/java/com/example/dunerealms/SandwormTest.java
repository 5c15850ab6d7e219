/*
 * Drives the sandworm feature on a Host test server with an arrakis world, through the summon
 * command and events fired by hand. A summoned worm is a Sniffer body and a Husk brain linked both
 * ways by persistent-data tags, dressed with BlockDisplay model parts and Slime hitboxes that
 * carry the body's uuid. Helpers read and write tags in the dunerealms namespace, summon through
 * the admin command, and fire events to report whether a listener cancelled them. Tests cover
 * pairing, shared death, damage and targeting rules, the model's motion and flashes, taming with a
 * SCore executable spice item into a HappyGhast, seat limits, and repairs on re-enable.
 */
package com.example.dunerealms;

import static org.bukkit.event.entity.EntityDamageEvent.DamageCause.*;
import static org.bukkit.inventory.EquipmentSlot.HAND;
import static org.bukkit.persistence.PersistentDataType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ssomar.score.api.executableitems.ExecutableItemsAPI;

import java.util.*;

import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.entity.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.junit.jupiter.api.Test;

class SandwormTest {
    static final String SUMMON = "dune summon sandworm";
    /**
     * Every tag lives in the dunerealms namespace, so keys made here match the ones the plugin
     * reads and writes.
     */
    static NamespacedKey k(String key) { return new NamespacedKey("dunerealms", key); }
    static void mark(Entity e, String key) { e.getPersistentDataContainer().set(k(key), BYTE, (byte) 1); }
    static Location at(World w, double x) { return new Location(w, x, 69, 0.5); }
    static String tag(Entity e, String key) { return e.getPersistentDataContainer().get(k(key), STRING); }
    static void tag(Entity e, String key, String v) { e.getPersistentDataContainer().set(k(key), STRING, v); }
    static double y(Entity e) { return e.getLocation().getY(); }
    static double x(Entity e) { return e.getLocation().getX(); }
    static String id(Entity e) { return e.getUniqueId().toString(); }
    static <T extends Entity> List<T> all(Host h, Class<T> type) { return h.arrakis.getEntities().stream().filter(type::isInstance).map(type::cast).toList(); }
    static Player op(Host h, String name) { Player p = h.join(name); p.setOp(true); return p; }
    /**
     * Takes the last Sniffer in the arrakis entity list as the one the command just spawned.
     */
    static Sniffer summon(Host h, Player p) { p.performCommand(SUMMON); return all(h, Sniffer.class).getLast(); }
    /**
     * Looks the brain up by the body's sandworm_brain tag; when that uuid names no entity the
     * result is null.
     */
    static Husk brain(Host h, Sniffer body) { return (Husk) h.server.getEntity(UUID.fromString(tag(body, "sandworm_brain"))); }
    /**
     * Casts to Cancellable, so it takes only cancellable events; true means some listener
     * cancelled the event.
     */
    static boolean call(Host h, Event e) { h.server.getPluginManager().callEvent(e); return ((Cancellable) e).isCancelled(); }
    static boolean click(Host h, Player p, Entity e) { return call(h, new PlayerInteractEntityEvent(p, e, HAND)); }
    static int held(Player p) { return p.getInventory().getItem(HAND).getAmount(); }

    /**
     * Registers SCore and defines the spice id as a Sand-based executable item, then builds a
     * stack of 2 so one use leaves 1.
     */
    static ItemStack spice(Host h) {
        h.server.addPlugin("SCore");
        String id = "contaminated_spice_block";
        ExecutableItemsAPI.define(id, Material.SAND);
        return ExecutableItemsAPI.getExecutableItemsManager().getExecutableItem(id).orElseThrow().buildItem(2, Optional.empty(), Optional.empty());
    }

    /**
     * Taming needs a freshly summoned wild worm clicked with spice, and the result is the newest
     * HappyGhast.
     */
    static HappyGhast tame(Host h, Player p) {
        p.getInventory().setItem(HAND, spice(h));
        click(h, p, summon(h, p));
        return all(h, HappyGhast.class).getLast();
    }

    @Test void summonPairsHalvesWithModelAndHitboxes() throws Exception {
        try (Host h = new Host()) {
            Player guest = h.join("Guest"), away = h.server.join("Away", h.world), p = op(h, "Op");
            away.setOp(true);
            guest.performCommand(SUMMON);
            away.performCommand(SUMMON);
            // A non-op is refused, and an op outside arrakis is told worms only rise there.
            assertTrue(h.last(guest).endsWith("Admin only.") && h.last(away).endsWith("rise on Arrakis."));
            // Neither refusal spawns anything: no mob exists and the default world still holds
            // only the player Away.
            assertTrue(all(h, Mob.class).isEmpty() && h.world.getEntities().size() == 1);
            var body = summon(h, p);
            var brain = brain(h, body);
            assertTrue(h.last(p).endsWith("Shai-Hulud rises.") && body.isInvisible() && brain.isInvisible());
            assertEquals(id(body), tag(brain, "sandworm_body"));
            // One summoned worm carries 27 tagged model parts.
            assertEquals(27, all(h, BlockDisplay.class).stream().filter(d -> d.getPersistentDataContainer().has(k("sandworm_model"))).count());
            h.server.tick(1);
            // Hitboxes appear one tick after the summon, 15 of them pointing at this body.
            assertEquals(15, all(h, Slime.class).stream().filter(s -> id(body).equals(tag(s, "worm_hitbox_target"))).count());
            all(h, Slime.class).getFirst().remove();
            h.server.tick(1);
            // A removed hitbox is replaced on the next tick, so the count returns to 15.
            assertEquals(15, all(h, Slime.class).size());
            brain.teleport(at(h.arrakis, 20.5));
            h.server.tick(1);
            // The body is moved to the brain's position each tick, so x follows the brain to 20.5.
            assertEquals(20.5, x(body));
        }
    }

    @Test void deathDamageAndTargetRules() throws Exception {
        try (Host h = new Host()) {
            Player p = op(h, "Op"), q = h.join("Other"), away = h.server.join("Away", h.world);
            var body = summon(h, p);
            var brain = brain(h, body);
            brain.damage(50);
            body.damage(100);
            // Expected healths of each half after one hit on each.
            assertEquals(List.of(500.0, 400.0), List.of(brain.getHealth(), body.getHealth()));
            brain.setTarget(away);
            brain.setTarget(body);
            // Neither the player in the other world nor the worm's own body is kept as target; the
            // brain ends up on p, while q in arrakis is accepted.
            assertEquals(p, brain.getTarget());
            brain.setTarget(q);
            assertEquals(q, brain.getTarget());
            h.server.tick(1);
            body.setHealth(0);
            // Killing the body also removes the brain and all hitboxes.
            assertFalse(brain.isValid());
            assertTrue(all(h, Slime.class).isEmpty());
            body = summon(h, p);
            brain(h, body).setHealth(0);
            // The link works the other way too: a dead brain removes the body.
            assertFalse(body.isValid());
            body = summon(h, p);
            brain = brain(h, body);
            brain.teleport(at(h.world, 0.5));
            h.server.tick(1);
            // A brain moved out of arrakis takes both halves away on the next tick.
            assertFalse(body.isValid() || brain.isValid());
        }
    }

    @Test void hitboxesHurtWormAndModelRisesFlashesFollowsSinks() throws Exception {
        try (Host h = new Host()) {
            Player p = op(h, "Op");
            var body = summon(h, p);
            var parts = all(h, BlockDisplay.class);
            var head = parts.getFirst();
            double y = y(head);
            h.server.tick(1);
            // The model rises each tick after the summon and settles at y 71 after 25 ticks.
            assertTrue(y(head) > y);
            h.server.tick(24);
            assertEquals(71, y(head), 1e-9);
            var box = all(h, Slime.class).getFirst();
            box.damage(10);
            // Damage with no attacker does not reach the body, which keeps 500.
            assertEquals(500, body.getHealth());
            box.damage(10, p);
            assertEquals(490, body.getHealth());
            // A player's hit of 10 passes to the body while the hitbox itself keeps 1024 health.
            assertEquals(1024, box.getHealth());
            h.server.tick(1);
            // The hit makes the first 13 model parts glow on the next tick, and the glow is gone
            // six ticks later.
            assertTrue(parts.subList(0, 13).stream().allMatch(Entity::isGlowing) && !parts.get(13).isGlowing());
            h.server.tick(6);
            assertFalse(head.isGlowing());
            brain(h, body).teleport(at(h.arrakis, 30.5));
            h.server.tick(1);
            assertEquals(List.of(30.5, 30.5), List.of(x(head), x(box)));
            // A hit of 490 takes the body from 490 to 0, and the brain goes with it.
            box.damage(490, p);
            assertTrue(body.isDead() && all(h, Husk.class).isEmpty());
            h.server.tick(30);
            // After death the model sinks and stays until tick 30 at y 63, then is removed on the
            // next tick.
            assertTrue(head.isValid() && y(head) == 63);
            h.server.tick(1);
            assertTrue(all(h, BlockDisplay.class).isEmpty());
        }
    }

    @Test void spiceBlockTamesAndIsNeverPlaced() throws Exception {
        try (Host h = new Host()) {
            Player p = op(h, "Op");
            var wild = summon(h, p);
            var brain = brain(h, wild);
            h.server.tick(1);
            var box = all(h, Slime.class).getFirst();
            p.getInventory().setItem(HAND, new ItemStack(Material.SAND, 2));
            // Plain sand leaves the click uncancelled and tames nothing; only the executable spice
            // item counts.
            assertFalse(click(h, p, box));
            p.getInventory().setItem(HAND, spice(h));
            assertTrue(click(h, p, box));
            var g = all(h, HappyGhast.class).getFirst();
            assertEquals(id(p), tag(g, "riding_worm_owner"));
            // Taming kills the wild pair and replaces it with an invisible HappyGhast tagged with
            // the owner's uuid, using one of the two spice items.
            assertTrue(wild.isDead() && !brain.isValid() && g.isInvisible() && h.last(p).contains("is tamed"));
            assertEquals(1, held(p));
            var next = summon(h, p);
            click(h, p, next);
            // An immediate second click leaves the next worm untamed.
            assertTrue(next.isValid());
            h.server.tick(5);
            p.setGameMode(GameMode.CREATIVE);
            click(h, p, next);
            assertTrue(next.isDead());
            assertEquals(2, all(h, HappyGhast.class).size());
            // Five ticks later, in creative, the click tames it and the held count stays at 1.
            assertEquals(1, held(p));
            p.setHealth(0);
            p.respawn(p.getLocation());
            h.server.tick(5);
            var third = summon(h, p);
            click(h, p, third);
            // After death and respawn, taming again succeeds.
            assertTrue(third.isDead());
            Block b = h.arrakis.getBlockAt(0, 69, 0);
            // Placing the spice item as a block is cancelled, while ordinary sand is still placed.
            assertTrue(call(h, new BlockPlaceEvent(b, null, b, p.getInventory().getItem(HAND), p, true, HAND)));
            assertFalse(call(h, new BlockPlaceEvent(b, null, b, new ItemStack(Material.SAND), p, true, HAND)));
        }
    }

    @Test void sixteenRidersAndOwnedWormStaysOnArrakis() throws Exception {
        try (Host h = new Host()) {
            Player owner = op(h, "Owner"), first = h.join("R0"), late = h.join("Late");
            var g = tame(h, owner);
            click(h, first, g);
            click(h, owner, g);
            // The owner rides the ghast itself, while other riders sit on seat ArmorStands tagged
            // with the ghast's uuid.
            assertEquals(g, owner.getVehicle());
            assertEquals(id(g), tag(first.getVehicle(), "riding_worm_seat"));
            for (int i = 1; i < 15; i++) click(h, h.join("R" + i), g);
            click(h, late, g);
            // The owner plus 15 seats make the 16 places, so the seventeenth player is refused and
            // left on foot.
            assertEquals(15, all(h, ArmorStand.class).size());
            assertFalse(late.isInsideVehicle());
            assertTrue(h.last(late).endsWith("All 16 worm seats are occupied."));
            assertTrue(call(h, new EntityDamageEvent(g, SUFFOCATION, 4)));
            // Only suffocation damage to the worm is cancelled; fall damage and a player's
            // suffocation go through.
            assertFalse(call(h, new EntityDamageEvent(g, FALL, 4)) || call(h, new EntityDamageEvent(late, SUFFOCATION, 4)));
            assertTrue(call(h, new EntityTeleportEvent(g, g.getLocation(), at(h.world, 0))));
            // A teleport of the owned worm out of arrakis is cancelled, while one within arrakis
            // is allowed.
            assertFalse(call(h, new EntityTeleportEvent(g, g.getLocation(), at(h.arrakis, 9))));
        }
    }

    @Test void reEnableRestoresPairsRigsAndLoneHalves() throws Exception {
        try (Host h = new Host()) {
            Player p = op(h, "Op");
            var g = tame(h, p);
            var body = summon(h, p);
            var brain = brain(h, body);
            click(h, p, g);
            h.server.tick(1);
            var plugins = h.server.getPluginManager();
            plugins.disablePlugin(h.plugin);
            // Disabling removes model parts and hitboxes but leaves the brain in place.
            assertTrue(all(h, BlockDisplay.class).isEmpty() && all(h, Slime.class).isEmpty() && brain.isValid());
            // It also makes body and ghast visible again and dismounts the rider.
            assertFalse(body.isInvisible() || g.isInvisible() || p.isInsideVehicle());
            Location l = body.getLocation();
            var stray = h.arrakis.spawn(l, Slime.class, s -> tag(s, "worm_hitbox_target", "x"));
            h.arrakis.spawn(l, BlockDisplay.class, d -> mark(d, "sandworm_model"));
            var seat = h.arrakis.spawn(l, ArmorStand.class, s -> tag(s, "riding_worm_seat", "x"));
            plugins.enablePlugin(h.plugin);
            // Entities tagged while the plugin was off are deleted on enable, not adopted.
            assertFalse(stray.isValid() || seat.isValid());
            assertTrue(body.isInvisible() && g.isInvisible());
            // 54 parts is twice the 27 of one worm, covering the wild worm and the tamed ghast.
            assertEquals(54, all(h, BlockDisplay.class).size());
            brain.teleport(at(h.arrakis, 40.5));
            h.server.tick(1);
            assertEquals(40.5, x(body));
            var lone = h.arrakis.spawn(l, Sniffer.class, s -> { mark(s, "sandworm"); tag(s, "sandworm_brain", UUID.randomUUID().toString()); });
            var old = h.arrakis.spawn(l, Husk.class, s -> { mark(s, "sandworm"); s.setHealth(12); });
            h.server.tick(19);
            // The lone body's brain tag names no entity, and for 19 ticks nothing repairs it.
            assertNull(brain(h, lone));
            h.server.tick(1);
            // On the twentieth tick each lone half gets a new partner, tagged back to it.
            assertEquals(id(lone), tag(brain(h, lone), "sandworm_body"));
            var made = (Sniffer) h.server.getEntity(UUID.fromString(tag(old, "sandworm_body")));
            // The body made for the lone brain takes the brain's health of 12.
            assertEquals(12, made.getHealth());
            assertEquals(id(old), tag(made, "sandworm_brain"));
        }
    }
}
