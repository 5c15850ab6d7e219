/*
 * Drives bounties through the real /dune bounty command and through BountyJobs and SharedDatabase
 * directly. Each database test runs once against PostgreSQL and once against MariaDB, in a fresh
 * Host whose table setup is redone. Names from Host.unique keep rows apart between runs. Each test
 * ends by claiming its bounty, so no active row is left behind.
 */
package com.example.dunerealms;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.FieldSource;

class BountyJobsTest {
    /**
     * The URLs come from Host, so environment variables can point the tests at other servers.
     */
    static final List<String> DB = List.of(Host.POSTGRES, Host.MARIADB);

    /**
     * args is appended as it is, so it must be empty or begin with a space; the result is only the
     * last message.
     */
    static String run(Host h, Player p, String args) { p.performCommand("dune bounty" + args); return h.last(p); }

    @ParameterizedTest @FieldSource("DB") void listAcceptReissue(String url) throws Exception {
        try (Host h = Host.database(url)) {
            var db = h.plugin.database;
            Player p = h.join(Host.unique("hunt")), t = h.join(Host.unique("targ"));
            BountyJobs.issue(db, t.getUniqueId(), "arrakis", 500);
            run(h, p, "");
            // A listing line shows the target, the amount and the exact accept command.
            assertTrue(p.messages().stream().anyMatch(m -> m.contains(t.getName() + " \u00b7 500 Solaris \u00b7 /dune bounty accept " + t.getName())));
            assertTrue(run(h, p, " accept " + t.getName()).contains("Accepted bounty on " + t.getName()));
            var a = BountyJobs.current(db, t.getUniqueId(), p.getUniqueId(), false);
            assertNotNull(a);
            // Accepting a second time returns the existing acceptance rather than making a new
            // one.
            assertEquals(a, BountyJobs.accept(db, p, t));
            BountyJobs.issue(db, t.getUniqueId(), "arrakis", 500);
            // Re-issuing the bounty clears earlier acceptances, so the next accept gets a
            // different receipt.
            assertNull(BountyJobs.current(db, t.getUniqueId(), p.getUniqueId(), false));
            assertNotEquals(a.receipt(), BountyJobs.accept(db, p, t).receipt());
            // The claim pays out the issued amount, 500.
            assertEquals(500, db.claimBounty(t.getUniqueId(), p.getUniqueId()));
        }
    }

    @ParameterizedTest @FieldSource("DB") void refusals(String url) throws Exception {
        try (Host h = Host.database(url)) {
            var db = h.plugin.database;
            Player p = h.join(Host.unique("hunt")), t = h.join(Host.unique("targ"));
            String other = "Choose a different active Arrakis bounty target.", accept = " accept " + t.getName();
            BountyJobs.issue(db, t.getUniqueId(), "world", 500);
            // A bounty issued in another world is refused as inactive on Arrakis.
            assertEquals("\u00a7cThat bounty is no longer active on Arrakis.", run(h, p, accept));
            BountyJobs.issue(db, t.getUniqueId(), "arrakis", 500);
            // Hunting oneself gets the choose-another-target message.
            assertTrue(run(h, p, " accept " + p.getName()).endsWith(other));
            assertTrue(run(h, p, " accept nobody").endsWith("Choose an active listed Arrakis target."));
            // A target in Creative can neither be accepted nor listed.
            t.setGameMode(GameMode.CREATIVE);
            assertTrue(run(h, p, accept).endsWith(other));
            assertEquals("No active online Arrakis bounties.", run(h, p, ""));
            t.setGameMode(GameMode.SURVIVAL);
            // h.world is the non-Arrakis world, so the target is no longer on Arrakis and stays
            // refused, leaving no acceptance.
            t.teleport(new Location(h.world, 0, 80, 0));
            assertTrue(run(h, p, accept).endsWith(other));
            assertNull(BountyJobs.current(db, t.getUniqueId(), p.getUniqueId(), false));
            // A hunter who is not in Survival or Adventure gets a notice instead of a list.
            p.setGameMode(GameMode.CREATIVE);
            assertTrue(run(h, p, "").contains("available on Arrakis in Survival or Adventure mode"));
            db.claimBounty(t.getUniqueId(), p.getUniqueId());
        }
    }

    /**
     * The interdiction key is written on the target only for a hunter who accepted the bounty
     * while it is unclaimed: never for the idle player, and never for the other hunter once the
     * first has claimed.
     */
    @ParameterizedTest @FieldSource("DB") void interdictionNeedsAcceptanceOnUnclaimedBounty(String url) throws Exception {
        try (Host h = Host.database(url)) {
            var db = h.plugin.database;
            Player t = h.join(Host.unique("targ")), a = h.join(Host.unique("hunt")), b = h.join(Host.unique("idle")), c = h.join(Host.unique("late"));
            var data = t.getPersistentDataContainer();
            var key = new NamespacedKey("dunerealms", "last_bounty_interdiction");
            BountyJobs.issue(db, t.getUniqueId(), "arrakis", 500);
            BountyJobs.accept(db, a, t); BountyJobs.accept(db, c, t);
            BountyJobs.interdiction(db, b, t);
            assertFalse(data.has(key));
            BountyJobs.interdiction(db, a, t);
            assertTrue(data.has(key));
            data.remove(key);
            db.claimBounty(t.getUniqueId(), a.getUniqueId());
            BountyJobs.interdiction(db, c, t);
            assertFalse(data.has(key));
            // With true, current still finds the claiming hunter's acceptance but not the other
            // hunter's.
            assertNotNull(BountyJobs.current(db, t.getUniqueId(), a.getUniqueId(), true));
            assertNull(BountyJobs.current(db, t.getUniqueId(), c.getUniqueId(), true));
        }
    }

    /**
     * With no JDBC URL, the bounty subcommand refuses to run.
     */
    @Test void bountyNeedsDatabase() throws Exception {
        try (Host h = new Host()) {
            assertTrue(run(h, h.join("x"), "").endsWith("Bounties need the shared database."));
        }
    }
}
