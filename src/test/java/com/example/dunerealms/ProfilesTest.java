/*
 * Runs each profile scenario against both a PostgreSQL and a MariaDB backend through the plugin's
 * SharedDatabase on a Host test server. Tests reach past the plugin with raw JDBC through sql and
 * bind to read columns or tamper with rows, then assert how the plugin reacts on rejoin, failed
 * save or rollback. join retries a login refused only because a session is still active, fill sets
 * a known inventory and experience state, and factions builds the uuid-to-faction map that the
 * save, transaction and medal calls take.
 */
package com.example.dunerealms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class ProfilesTest {
    /**
     * Each parameterized test runs once per URL in this list, so every assertion must hold on both
     * databases.
     */
    static List<String> urls() { return List.of(Host.POSTGRES, Host.MARIADB); }

    /**
     * Opens a new connection for each call, binds the uuid as the only parameter, and returns the
     * first column of the first row as a string, or null when the statement yields no result set
     * or no rows.
     */
    private static String sql(String url, String statement, UUID id) throws Exception {
        try (Connection c = DriverManager.getConnection(url, Host.USER, Host.PASSWORD); PreparedStatement q = c.prepareStatement(statement)) {
            bind(q, url, id);
            // execute returns false for UPDATE and DELETE, so those return null without reading a
            // result set.
            if (!q.execute()) return null;
            try (ResultSet r = q.getResultSet()) { return r.next() ? r.getString(1) : null; }
        }
    }

    private static void bind(PreparedStatement q, String url, UUID id) throws Exception {
        // A URL containing mysql gets the uuid as text; any other URL gets the UUID object for the
        // driver to bind.
        q.setObject(1, url.contains("mysql") ? id.toString() : id);
    }

    // PostgreSQL frees a closed session's lock a moment later, as the refusal's "reconnect shortly" allows
    private static Player join(Host host, String name) {
        Player p = host.join(name);
        // Retries at most 100 more joins, and only while the player is offline with a kick reason
        // saying the session is still active; any other refusal comes back at once so the caller
        // can assert on it.
        for (int i = 0; i < 100 && !p.isOnline() && p.kickReason().contains("still active"); i++) p = host.join(name);
        return p;
    }

    private static void fill(Player p) {
        p.getInventory().setItem(0, new ItemStack(Material.SAND, 5));
        // Slot 40 is the offhand in a Bukkit player inventory, so both the main grid and the
        // offhand take part in the round trip.
        p.getInventory().setItem(40, new ItemStack(Material.SHIELD));
        // Held slot 3 is empty, so a restored selection can only come from the saved value, not
        // from where an item sits.
        p.getInventory().setHeldItemSlot(3);
        p.setLevel(7); p.setExp(0.5F); p.setTotalExperience(130);
    }

    /**
     * Map.of is immutable, so it is copied into a HashMap before being handed to the database
     * calls.
     */
    private static Map<UUID, String> factions(Host host, Player p) {
        return new HashMap<>(Map.of(p.getUniqueId(), host.plugin.factionOf(p)));
    }

    @ParameterizedTest @MethodSource("urls")
    void profileSavedOnStopLoadsOnNextJoin(String url) throws Exception {
        String name = Host.unique("Keeper");
        try (Host host = Host.database(url)) {
            Player p = host.join(name);
            fill(p);
            // A bar just under full checks that the fractional experience survives storage to
            // within 1e-6.
            p.setExp(0.9999998F);
            p.performCommand("dune faction fremen");
            ItemStack[] contents = p.getInventory().getContents();
            // Stopping and starting the same Host forces a save on stop and a fresh load from the
            // database on the next join.
            host.server.stop();
            host.start();
            Player back = join(host, name);
            // A different Player object proves the asserted values were read back from storage
            // rather than kept in memory.
            assertNotSame(p, back);
            assertTrue(back.isOnline());
            assertArrayEquals(contents, back.getInventory().getContents());
            assertEquals(3, back.getInventory().getHeldItemSlot());
            assertEquals(7, back.getLevel()); assertEquals(0.9999998F, back.getExp(), 1e-6); assertEquals(130, back.getTotalExperience());
            assertEquals("Fremen", host.plugin.factionOf(back));
        }
    }

    @ParameterizedTest @MethodSource("urls")
    void loadRefusedWhileHeldElsewhereOrUnclean(String url) throws Exception {
        String name = Host.unique("Twin");
        // Two Hosts on one database URL act as two backends that share the same player rows.
        try (Host first = Host.database(url); Host second = Host.database(url)) {
            Player held = first.join(name);
            Player other = second.join(name);
            // The first backend still holds the session, so the second must refuse the login
            // instead of loading a second copy.
            assertTrue(other.kickReason().contains("still active on another backend"));
            assertFalse(other.isOnline());
            first.server.quit(held);
            other = join(second, name);
            assertTrue(other.isOnline() && second.plugin.database.isLoaded(other.getUniqueId()));
            second.server.quit(other);
            // With nobody online, forcing session_open to TRUE fakes a session that was never
            // closed; the next load must refuse and leave no loaded profile.
            sql(url, "UPDATE dune_players SET session_open=TRUE WHERE uuid=?", held.getUniqueId());
            held = join(first, name);
            assertTrue(held.kickReason().contains("Unclean previous session"));
            assertFalse(held.isOnline() || first.plugin.database.isLoaded(held.getUniqueId()));
        }
    }

    @ParameterizedTest @MethodSource("urls")
    void failedSaveWritesRecoveryFile(String url) throws Exception {
        String name = Host.unique("Lost");
        try (Host host = Host.database(url)) {
            Player p = host.join(name);
            fill(p);
            // Removing the row makes the quit-time save fail, which must send the player's state
            // to a YAML file under inventory-recovery instead.
            sql(url, "DELETE FROM dune_players WHERE uuid=?", p.getUniqueId());
            host.server.quit(p);
            File[] files = host.data("inventory-recovery").listFiles();
            assertEquals(1, files.length);
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(files[0]);
            assertEquals(p.getUniqueId().toString(), saved.getString("uuid"));
            assertEquals(7, saved.getInt("experience-level"));
            try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(saved.getString("inventory"))))) {
                // The encoded inventory starts with its slot count, 41 for a player inventory,
                // followed by the items in slot order, so slot 0's five sand come first.
                assertEquals(41, in.readInt());
                assertEquals(new ItemStack(Material.SAND, 5), in.readObject());
            }
            // The failed save leaves no open session behind, so the player can still join again.
            assertTrue(join(host, name).isOnline());
        }
    }

    @ParameterizedTest @MethodSource("urls")
    void transactionRollsBackAndMedalsCreditOnce(String url) throws Exception {
        String name = Host.unique("Trader");
        try (Host host = Host.database(url)) {
            SharedDatabase db = host.plugin.database;
            Player p = host.join(name);
            UUID id = p.getUniqueId();
            fill(p);
            p.setLevel(9);
            db.savePlayer(p, factions(host, p));
            assertEquals("9", sql(url, "SELECT experience_level FROM dune_players WHERE uuid=?", id));
            // The callback changes inventory, experience and a database column and then throws;
            // the transaction must rethrow that same exception and undo both the player changes
            // and the row update.
            Exception thrown = assertThrows(IllegalStateException.class, () -> db.transaction(p, factions(host, p), c -> {
                p.getInventory().getItem(0).setAmount(1);
                p.getInventory().setItem(1, new ItemStack(Material.STONE));
                p.giveExp(500);
                try (PreparedStatement q = c.prepareStatement("UPDATE dune_players SET experience_level=1 WHERE uuid=?")) { bind(q, url, id); q.executeUpdate(); } catch (Exception e) { fail(e); }
                throw new IllegalStateException("trade failed");
            }));
            assertEquals("trade failed", thrown.getMessage());
            assertEquals(new ItemStack(Material.SAND, 5), p.getInventory().getItem(0));
            assertNull(p.getInventory().getItem(1));
            // Total experience stays at fill's 130, not 130 plus the 500 given inside the failed
            // transaction.
            assertEquals(9, p.getLevel()); assertEquals(0.5F, p.getExp()); assertEquals(130, p.getTotalExperience());
            assertEquals("9", sql(url, "SELECT experience_level FROM dune_players WHERE uuid=?", id));
            assertTrue(p.isOnline() && db.isLoaded(id));
            UUID key = UUID.randomUUID();
            // A medal of 100 under a fresh key raises 130 to 230; the same key and amount again is
            // a no-op, while a different amount, another player or an amount of 0 throws without
            // changing the total.
            db.creditWarMedal(p, factions(host, p), key, 100);
            assertEquals(230, p.getTotalExperience());
            db.creditWarMedal(p, factions(host, p), key, 100);
            assertEquals(230, p.getTotalExperience());
            assertThrows(IllegalStateException.class, () -> db.creditWarMedal(p, factions(host, p), key, 50));
            Player other = host.join(Host.unique("Rival"));
            assertThrows(IllegalStateException.class, () -> db.creditWarMedal(other, factions(host, other), key, 100));
            assertThrows(IllegalArgumentException.class, () -> db.creditWarMedal(p, factions(host, p), UUID.randomUUID(), 0));
            assertEquals(230, p.getTotalExperience());
            // The credited total is written to the row, not only to the online player.
            assertEquals("230", sql(url, "SELECT total_experience FROM dune_players WHERE uuid=?", id));
            host.server.quit(p);
            // After quitting, the profile is no longer loaded, so even an empty transaction
            // throws.
            assertThrows(Exception.class, () -> db.transaction(p, factions(host, p), c -> { }));
        }
    }

    @ParameterizedTest @MethodSource("urls")
    void permitsBountiesCareersAndPolitics(String url) throws Exception {
        try (Host host = Host.database(url)) {
            SharedDatabase db = host.plugin.database;
            UUID a = UUID.randomUUID(), b = UUID.randomUUID();
            long now = System.currentTimeMillis();
            // A permit with a future expiry can be consumed exactly once, an expired one never,
            // and reissuing makes a fresh one usable.
            db.issueArrakisPermit(a, now + 60_000);
            assertTrue(db.consumeArrakisPermit(a));
            assertFalse(db.consumeArrakisPermit(a));
            db.issueArrakisPermit(a, now - 1_000);
            assertFalse(db.consumeArrakisPermit(a));
            db.issueArrakisPermit(a, now + 60_000);
            assertTrue(db.consumeArrakisPermit(a));

            // Claiming with no bounty returns 0; a claim returns the issued amount and clears it,
            // so a second claim gets 0.
            assertEquals(0, db.claimBounty(a, b));
            db.issueBounty(a, "arrakis", 500);
            assertEquals(500, db.claimBounty(a, b));
            assertEquals(0, db.claimBounty(a, b));
            db.issueBounty(a, "arrakis", 700);
            assertEquals(700, db.claimBounty(a, b));

            // An unset career reads as none, and none cannot be saved, so a rejected save leaves
            // the previous career in place.
            assertEquals("none", db.loadWaterCareer(a));
            db.saveWaterCareer(a, "guild");
            assertEquals("guild", db.loadWaterCareer(a));
            db.saveWaterCareer(a, "smuggler");
            assertEquals("smuggler", db.loadWaterCareer(a));
            assertThrows(IllegalArgumentException.class, () -> db.saveWaterCareer(a, "none"));
            assertEquals("smuggler", db.loadWaterCareer(a));

            // Appending a comment line with a random uuid makes the saved text unique to this run,
            // so the round trip cannot pass on old data.
            String marked = db.loadPolitics() + "\n# " + a;
            db.savePolitics(marked);
            assertEquals(marked, db.loadPolitics());
        }
    }
}
