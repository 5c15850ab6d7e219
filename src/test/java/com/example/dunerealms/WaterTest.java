package com.example.dunerealms;

import static org.bukkit.Material.*;
import static org.bukkit.block.BlockFace.*;
import static org.bukkit.event.block.CauldronLevelChangeEvent.ChangeReason.*;
import static org.bukkit.inventory.EquipmentSlot.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ssomar.score.api.executableitems.ExecutableItemsAPI;
import java.sql.*;
import java.util.*;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.block.*;
import org.bukkit.block.data.*;
import org.bukkit.entity.*;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.player.*;
import org.bukkit.inventory.*;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class WaterTest {
    /**
     * Collects the plugin logger's messages for assertions. It must be closed, as
     * try-with-resources does before the Host closes, so that the handler comes off the logger
     * again.
     */
    static class Log extends Handler implements AutoCloseable {
        List<String> lines = new ArrayList<>();
        Logger l;
        Log(Host h) { (l = h.plugin.getLogger()).addHandler(this); }
        /**
         * Keeps only the raw message, so tests compare exact text.
         */
        public void publish(LogRecord r) { lines.add(r.getMessage()); }
        public void flush() {}
        public void close() { l.removeHandler(this); }
    }

    static ItemStack ei(String id, Material m) {
        ExecutableItemsAPI.define(id, m);
        return ExecutableItemsAPI.getExecutableItemsManager().getExecutableItem(id).get().buildItem(1, Optional.empty(), Optional.empty());
    }

    /**
     * A water bucket marked with dunerealms:finite_arrakis_water. Only marked buckets are sold;
     * the unmarked bucket in slot 6 is left alone.
     */
    static ItemStack water() {
        var i = new ItemStack(WATER_BUCKET);
        var m = i.getItemMeta();
        m.getPersistentDataContainer().set(new NamespacedKey("dunerealms", "finite_arrakis_water"), PersistentDataType.BYTE, (byte) 1);
        i.setItemMeta(m);
        return i;
    }

    /**
     * Same as StaffMenuTest.fire, but through the static Bukkit accessor: returns whether a
     * listener cancelled the event.
     */
    static boolean fire(Event e) { Bukkit.getPluginManager().callEvent(e); return ((Cancellable) e).isCancelled(); }
    static Block set(World w, int x, int y, int z, Material m) { Block b = w.getBlockAt(x, y, z); b.setType(m); return b; }
    static boolean got(Player p, String s) { return p.messages().stream().anyMatch(m -> m.contains(s)); }
    /**
     * The cast fails for block data that isn't Levelled; here it is used only on cauldrons.
     */
    static int level(Block b) { return ((Levelled) b.getBlockData()).getLevel(); }
    static ItemStack hand(Player p) { return p.getInventory().getItem(HAND); }
    /**
     * Runs each argument as its own /dune command, in order.
     */
    static void cmd(Player p, String... c) { for (String s : c) p.performCommand("dune " + s); }
    static ItemStack it(Material m) { return new ItemStack(m); }
    /**
     * Counts Husk entities in the Arrakis world, which is what retaliation spawns.
     */
    static long husks(Host h) { return h.arrakis.getEntities().stream().filter(e -> e instanceof Husk).count(); }

    /**
     * Puts the item in the main hand, then right-clicks the block, or the air when b is null.
     * Returns whether the interaction was cancelled.
     */
    static boolean use(Player p, ItemStack held, Block b, BlockFace f) {
        p.getInventory().setItem(HAND, held);
        return fire(new PlayerInteractEvent(p, b == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK, held, b, f, HAND));
    }

    @Test void sellPaysHalfSpiceSmugglerBonusLessLevy() throws Exception {
        try (Host h = new Host(); Log log = new Log(h)) {
            Player p = h.join("Sal");
            var inv = p.getInventory();
            // A new player's water career is guild; the smuggler command switches it.
            cmd(p, "water status");
            assertTrue(h.last(p).startsWith("Water career: guild."));
            cmd(p, "water smuggler", "water status");
            assertTrue(h.last(p).startsWith("Water career: smuggler."));
            // With no marked buckets in the inventory, the sale is refused.
            cmd(p, "water sell");
            assertTrue(h.last(p).endsWith("You have no collected Arrakis water buckets."));
            inv.setItem(0, water()); inv.setItem(5, water()); inv.setItem(6, it(WATER_BUCKET));
            cmd(p, "water sell");
            // As a smuggler, two marked buckets gross 290, which is 145 each. The Trust levy of 4
            // leaves 286 paid into the economy.
            assertTrue(h.last(p).endsWith("Sold 2 water buckets for 286 Solaris (Trust levy 4)."));
            assertEquals(286, h.economy.getBalance(p));
            assertTrue(inv.getItem(0) == null && inv.getItem(5) == null && inv.getItem(6) != null);
            // A smuggler's sale is logged with the gross amount.
            assertEquals(List.of("Smuggling: Sal sold WATER for 290 Solaris gross."), log.lines);
            // After these faction and politics commands, three buckets net 296 after a levy of 4,
            // so 300 gross. The Trust now reports both levies: 4 + 4 = 8.
            cmd(p, "faction fremen", "politics emperorvote Sal", "politics houseofwater Fremen");
            for (int i = 1; i < 4; i++) inv.setItem(i, water());
            cmd(p, "water sell", "politics status");
            assertTrue(got(p, "Sold 3 water buckets for 296 Solaris (Trust levy 4).") && got(p, "Vaerkring Trust: 8 Solaris"));
            // 286 + 296 = 582. The log still holds one line, so this second sale is not logged as
            // smuggling.
            assertEquals(582, h.economy.getBalance(p));
            assertEquals(1, log.lines.size());
        }
    }

    @Test void sellKeepsOffHandBucket() throws Exception {
        try (Host h = new Host()) {
            Player p = h.join("Off");
            p.getInventory().setItem(0, water());
            // A marked bucket in the off hand (slot 40) is not sold. Only slot 0's bucket is sold,
            // paying 143 for one bucket on the default guild career.
            p.getInventory().setItem(OFF_HAND, water());
            cmd(p, "water sell");
            assertNotNull(p.getInventory().getItem(40));
            assertEquals(143, h.economy.getBalance(p), h.last(p));
        }
    }

    /**
     * Builds water, a dispenser and a water cauldron in the given world, then fires ten water
     * events and returns whether each was cancelled. In order: flow, ice forming, snow forming,
     * sponge absorb, dispensing a water bucket, an empty bucket and a bottle, a bucket fill, a
     * bucket empty, and a cauldron bucket fill.
     */
    static List<Boolean> stops(Player p, World w) {
        Block b = set(w, 5, 69, 5, WATER), d = set(w, 6, 69, 6, DISPENSER), c = set(w, 7, 69, 7, WATER_CAULDRON);
        set(w, 6, 69, 5, WATER);
        // Two snapshots of the water block, retyped to ICE and SNOW to serve as the new state of
        // the form events.
        BlockState ice = b.getState(), snow = b.getState();
        ice.setType(ICE); snow.setType(SNOW);
        return List.of(fire(new BlockFromToEvent(b, b.getRelative(EAST))), fire(new BlockFormEvent(b, ice)), fire(new BlockFormEvent(b, snow)),
                fire(new SpongeAbsorbEvent(b, List.of())), fire(new BlockDispenseEvent(d, it(WATER_BUCKET), null)),
                fire(new BlockDispenseEvent(d, it(BUCKET), null)), fire(new BlockDispenseEvent(d, it(GLASS_BOTTLE), null)),
                fire(new PlayerBucketFillEvent(p, b, b, UP, BUCKET, it(WATER_BUCKET), HAND)),
                fire(new PlayerBucketEmptyEvent(p, b.getRelative(UP), b, UP, WATER_BUCKET, it(BUCKET), HAND)),
                fire(new CauldronLevelChangeEvent(c, p, BUCKET_FILL, c.getState())));
    }

    @Test void finiteWaterOnArrakisOnlyAndFarmersBucket() throws Exception {
        try (Host h = new Host()) {
            Player p = h.join("Fin");
            // On Arrakis all ten events are cancelled. In the other world, with a player who
            // joined there, none are.
            assertEquals(Collections.nCopies(10, true), stops(p, h.arrakis));
            assertEquals(Collections.nCopies(10, false), stops(h.server.join("Out", h.world), h.world));
            // Across the three player events, Fin receives only two messages.
            assertEquals(2, p.messages().size());
            assertTrue(got(p, "Use a DuneSponge to move an Arrakis water source.") && got(p, "Only a Farmer’s Bucket or filled DuneSponge"));
            Block d = h.arrakis.getBlockAt(6, 69, 6), c = h.arrakis.getBlockAt(7, 69, 7), air = h.arrakis.getBlockAt(8, 69, 8), sand = air.getRelative(DOWN);
            var facing = (Directional) d.getBlockData();
            // South is +z, which points away from the water at (6,69,5). After the dispenser is
            // turned, an empty-bucket dispense is allowed, and so is a bottle fill of the
            // cauldron.
            facing.setFacing(SOUTH);
            d.setBlockData(facing);
            assertFalse(fire(new BlockDispenseEvent(d, it(BUCKET), null)) || fire(new CauldronLevelChangeEvent(c, p, BOTTLE_FILL, c.getState())));
            // The Farmer's Bucket may empty onto the air above sand. The event is not cancelled,
            // and its result item is set to AIR, so no empty bucket comes back.
            p.getInventory().setItem(HAND, ei("farmers_bucket", WATER_BUCKET));
            var e = new PlayerBucketEmptyEvent(p, air, sand, UP, WATER_BUCKET, it(BUCKET), HAND);
            assertFalse(fire(e));
            assertEquals(AIR, e.getItemStack().getType());
            // Emptying it into the sand block itself is still cancelled.
            assertTrue(fire(new PlayerBucketEmptyEvent(p, sand, sand, UP, WATER_BUCKET, it(BUCKET), HAND)));
        }
    }

    @Test void duneSpongeBottlesAndJerboaVial() throws Exception {
        try (Host h = new Host(); Log log = new Log(h)) {
            Player p = h.join("Sid");
            // Pitch 90 looks straight down, at the source set below.
            p.setRotation(0, 90);
            Block src = set(h.arrakis, 0, 68, 0, WATER), sand = h.arrakis.getBlockAt(2, 68, 2), c = set(h.arrakis, 4, 69, 4, CAULDRON);
            ItemStack bottle = it(GLASS_BOTTLE), sponge = ei("dunesponge", SPONGE), filled = ei("dunesponge_filled", WET_SPONGE), vial = ei("jerboa_water_vial", POTION);
            // A bottle used on sand is cancelled while the source under the player exists.
            assertTrue(use(p, bottle, sand, UP));
            // Before SCore is added, the sponge does nothing: the water stays, the same item stays
            // in hand, and a ReflectiveOperationException is logged.
            use(p, sponge, null, null);
            assertTrue(src.getType() == WATER && hand(p) == sponge);
            assertEquals(List.of("Agriculture item unavailable: ReflectiveOperationException"), log.lines);
            // With SCore present, a stack of two sponges absorbs the source: one sponge is used
            // up, and the filled sponge lands in slot 1.
            h.server.addPlugin("SCore");
            sponge.setAmount(2);
            use(p, sponge, null, null);
            assertTrue(src.getType() == AIR && hand(p).getAmount() == 1);
            assertEquals(filled, p.getInventory().getItem(1));
            // With the source gone, the bottle is no longer stopped.
            assertFalse(use(p, bottle, sand, UP));
            // The top face of the block under the sand points back at the sand block itself, so
            // nothing is placed and the filled sponge stays in hand.
            use(p, filled, sand.getRelative(DOWN), UP);
            assertEquals(filled, hand(p));
            // On the sand's top face, water is placed above the sand and the filled sponge is used
            // up.
            use(p, filled, sand, UP);
            assertTrue(sand.getRelative(UP).getType() == WATER && hand(p).getType() == AIR);
            // Placing is cancelled exactly for items that have meta: both ExecutableItems carry an
            // id, and the plain sponge doesn't.
            for (ItemStack i : List.of(sponge, filled, it(SPONGE)))
                assertEquals(i.hasItemMeta(), fire(new BlockPlaceEvent(sand, sand.getState(), sand, i, p, true, HAND)));
            // A jerboa vial turns an empty cauldron into a water cauldron at level 1 and leaves a
            // glass bottle in hand.
            assertTrue(use(p, vial, c, UP));
            assertTrue(c.getType() == WATER_CAULDRON && level(c) == 1 && hand(p).getType() == GLASS_BOTTLE);
            var l = (Levelled) c.getBlockData();
            l.setLevel(2);
            c.setBlockData(l);
            // From level 2, a vial raises the cauldron to the full 3. At 3 the use is cancelled,
            // the level stays and the vial stays in hand.
            use(p, vial, c, UP);
            assertEquals(3, level(c));
            assertTrue(use(p, vial, c, UP) && level(c) == 3 && hand(p) == vial);
            // Taking water out of the cauldron with an empty bucket is cancelled on Arrakis.
            assertTrue(use(p, it(BUCKET), c, UP));
        }
    }

    /** Right-clicks with a DuneSponge at a water source under the player; true when the sponge took it. */
    static boolean pickup(Player p) {
        p.setRotation(0, 90);
        Block src = set(p.getWorld(), 0, 68, 0, WATER);
        use(p, ei("dunesponge", SPONGE), null, null);
        // The source turning to AIR is the only sign of success that is checked.
        return src.getType() == AIR;
    }

    static Player collect(Host h, String name) {
        // A chance of 1.0 makes every pickup trigger retaliation, so the husk count is fixed.
        h.plugin.getConfig().set("arrakis-water.smuggler-retaliation-chance", 1.0);
        // SCore and the filled-sponge definition must both exist for the sponge to work (see
        // duneSpongeBottlesAndJerboaVial).
        h.server.addPlugin("SCore");
        ei("dunesponge_filled", WET_SPONGE);
        // name+"L" joins on Arrakis and name+"W" in the other world, to check who receives the
        // alert.
        Player p = h.join(name), local = h.join(name + "L"), away = h.server.join(name + "W", h.world);
        assertTrue(pickup(p));
        // The alert reaches every player on Arrakis and nobody in the other world.
        String alert = "WATER SMUGGLER ACTIVE: " + name + "! Bounty: 145 Solaris.";
        assertTrue(got(p, alert) && got(local, alert) && away.messages().isEmpty());
        // Two husks spawn, each named Angry Local and targeting the collector.
        assertEquals(2, husks(h));
        for (Entity k : h.arrakis.getEntities())
            if (k instanceof Husk m) assertTrue(m.getCustomName().equals(ChatColor.RED + "Angry Local") && m.getTarget() == p);
        return p;
    }

    @Test void retaliationWithoutDatabaseNotForBucketsElsewhereVetoesOrWaterRights() throws Exception {
        try (Host h = new Host()) {
            Player p = collect(h, "Rex"), local = h.server.getPlayerExact("RexL"), away = h.server.getPlayerExact("RexW");
            // Without a database, the collector is told that bounties aren't tracked, even though
            // the alert still names a 145 Solaris bounty.
            assertTrue(got(p, "Bounty tracking requires shared database."));
            Block src = set(h.arrakis, 0, 68, 0, WATER), off = set(h.world, 0, 68, 0, WATER);
            // A plain bucket fill of Arrakis water is cancelled. In the other world the same fill
            // is allowed and raises no alert.
            assertTrue(fire(new PlayerBucketFillEvent(p, src, src, UP, BUCKET, it(WATER_BUCKET), HAND)));
            assertFalse(fire(new PlayerBucketFillEvent(away, off, off, UP, BUCKET, it(WATER_BUCKET), HAND)));
            assertTrue(away.messages().isEmpty());
            // A listener that cancels every PlayerBucketFillEvent. While it is registered the
            // sponge pickup fails too, so another plugin's veto of a bucket fill also stops the
            // sponge.
            Listener veto = new Listener() { @EventHandler void deny(PlayerBucketFillEvent e) { e.setCancelled(true); } };
            h.server.getPluginManager().registerEvents(veto, h.plugin);
            assertFalse(pickup(local));
            HandlerList.unregisterAll(veto);
            // With Ordos holding both the emperor vote and the house of water, Rex collects again
            // without any new husks: the count stays at 2.
            cmd(p, "faction Ordos", "politics emperorvote Rex", "politics houseofwater Ordos");
            assertTrue(pickup(p));
            assertEquals(2, husks(h));
        }
    }

    @Test void retaliationIssuesDatabaseBounty() throws Exception {
        // DELETE ... RETURNING reads the collector's bounty row and removes it in one statement,
        // so the row doesn't stay in the table.
        try (Host h = Host.database(Host.POSTGRES); var c = DriverManager.getConnection(Host.POSTGRES, Host.USER, Host.PASSWORD);
             var q = c.prepareStatement("DELETE FROM dune_bounties WHERE target=? RETURNING world, reward")) {
            Player p = collect(h, Host.unique("Rex"));
            // With a database present there is no "Bounty tracking" notice.
            assertFalse(got(p, "Bounty tracking"));
            q.setObject(1, p.getUniqueId());
            ResultSet r = q.executeQuery();
            // The collector's row has world arrakis and reward 145, the same amount the alert
            // names.
            assertTrue(r.next() && r.getString(1).equals("arrakis") && r.getInt(2) == 145);
        }
    }

    /**
     * A Random whose nextInt(int) always returns v, whatever the bound. Its other methods keep
     * their normal randomness.
     */
    static Random rolls(int v) { return new Random() { public int nextInt(int bound) { return v; } }; }

    @Test void sietchOnPickedArrakisChunkOnly() throws Exception {
        try (Host h = new Host()) {
            // Chunk (2,3) covers x 32..47 and z 48..63. Roll 0 builds a sietch there on Arrakis,
            // while the same roll in the other world, and roll 1 in Arrakis chunk (5,5), leave the
            // ground as it was.
            h.arrakis.populate(2, 3, rolls(0));
            h.world.populate(2, 3, rolls(0));
            h.arrakis.populate(5, 5, rolls(1));
            // (36,68,52) lies in chunk (2,3), since 36/16 = 2 and 52/16 = 3; the offsets below are
            // relative to this point.
            int x = 36, y = 68, z = 52;
            // Each row holds dx, dy, dz and the expected material: sandstone and a banner above
            // ground, a ladder shaft, and water and air below.
            Object[][] expect = {{3, 1, 0, SANDSTONE}, {-3, 2, 2, SANDSTONE}, {0, 3, 0, SANDSTONE}, {2, 0, -2, AIR}, {0, 4, 0, ORANGE_BANNER},
                    {1, 2, 0, LADDER}, {1, -7, 0, LADDER}, {0, -3, 0, AIR}, {2, -9, -3, WATER}, {-3, -8, 3, WATER}, {2, -7, 2, AIR}, {4, -9, 0, STONE}};
            for (Object[] e : expect)
                assertEquals(e[3], h.arrakis.getBlockAt(x + (int) e[0], y + (int) e[1], z + (int) e[2]).getType(), Arrays.toString(e));
            // Along each untouched chunk's diagonal, the highest block stays at y 68.
            for (int i = 0; i < 16; i++) assertTrue(h.arrakis.getHighestBlockYAt(80 + i, 80 + i) == y && h.world.getHighestBlockYAt(32 + i, 48 + i) == y);
            // The other world keeps sand where Arrakis got the sietch.
            assertEquals(SAND, h.world.getBlockAt(x, y, z).getType());
        }
    }
}
