/*
 * Exercises Politics through /dune politics and /dune faction on a Host, covering trust deposits,
 * one ballot per election, invasions, appointments, interim holders, the levy, and state shared
 * through both databases. restart stops the server, edits politics.yml and starts again on the
 * same folder. Callers must fetch h.plugin.politics again afterwards, because start builds a new
 * plugin. Without a database, state lives in politics.yml.
 */
package com.example.dunerealms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.*;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PoliticsTest {
    /**
     * Joins the player and sets the house in one step; an invalid house leaves the player without
     * one.
     */
    static Player join(Host h, String name, String house) { Player p = h.join(name); p.performCommand("dune faction " + house); return p; }

    /**
     * Clears old messages first, so the result holds only this command's output, joined with "|".
     */
    static String run(Player p, String args) { p.messages().clear(); p.performCommand("dune politics " + args); return String.join("|", p.messages()); }

    /**
     * Passes out as the failure message, so a failed check shows what was actually printed.
     */
    static void ok(Player p, String args, String part) { String out = run(p, args); assertTrue(out.contains(part), out); }

    /**
     * Reads the current election week from the website snapshot.
     */
    static long week(Host h) { return (long) h.plugin.politics.websiteSnapshot().get("electionWeek"); }

    /**
     * The stop saves politics.yml before it is read; edit may change it before the plugin reloads.
     */
    static void restart(Host h, Consumer<YamlConfiguration> edit) throws Exception {
        h.server.stop();
        File f = h.data("politics.yml");
        var y = YamlConfiguration.loadConfiguration(f);
        edit.accept(y);
        y.save(f);
        h.start();
    }

    /**
     * Writes the interim emperor's UUID and the time window in which it is active, in
     * milliseconds.
     */
    static YamlConfiguration interim(YamlConfiguration y, String id, long from, long to) {
        y.set("interim.emperor.uuid", id);
        y.set("interim.emperor.startsAt", from);
        y.set("interim.emperor.expiresAt", to);
        return y;
    }

    @Test void depositNeedsFactionAndFundsAndPersists() throws Exception {
        try (Host h = new Host()) {
            Player p = h.join("Dep");
            h.economy.depositPlayer(p, 500);
            ok(p, "status", "Vaerkring Trust: 0 Solaris");
            // Depositing needs a house first.
            ok(p, "deposit 9", "Select a playable faction");
            p.performCommand("dune faction Spacing");
            assertTrue(h.last(p).contains("Choose a house"));
            p.performCommand("dune faction fremen");
            assertTrue(h.last(p).endsWith("You now serve House Fremen."));
            ok(p, "deposit x", "Invalid amount.");
            // A negative amount is refused as insufficient rather than as invalid.
            ok(p, "deposit -5", "Insufficient Solaris.");
            ok(p, "deposit 501", "Insufficient Solaris.");
            ok(p, "deposit 200", "Deposited 200 Solaris");
            // 500 minus the 200 deposit leaves 300.
            assertEquals(300.0, h.economy.getBalance(p));
            // A restart with no edits still shows the 200 in trust, so deposits persist.
            restart(h, y -> {});
            ok(h.join("Dep"), "status", "Vaerkring Trust: 200 Solaris");
        }
    }

    @Test void oneBallotPerElectionAndWinners() throws Exception {
        try (Host h = new Host()) {
            Player a = join(h, "Ann", "Fremen"), b = join(h, "Bob", "fremen"), c = join(h, "Cat", "Harkonnen");
            h.join("Nil");
            // The candidate must be online and in the voter's house, and each voter gets one
            // ballot per election.
            ok(a, "vote Nil", "must be online");
            ok(a, "vote Cat", "must belong to your house");
            ok(a, "vote Bob", "Vote recorded for Bob.");
            ok(a, "vote Ann", "You already voted in this election.");
            ok(a, "leader", "Elected Fremen leader: Bob");
            ok(a, "emperorvote Cat", "Vote recorded for Cat.");
            ok(a, "emperorvote Bob", "You already voted");
            run(b, "emperorvote Bob");
            // Each of the two candidates has one vote, and the tie goes to the one whose UUID
            // string sorts first.
            ok(c, "status", "Emperor: " + (c.getUniqueId().toString().compareTo(b.getUniqueId().toString()) < 0 ? "Cat" : "Bob"));
            run(c, "emperorvote Bob");
            // The third vote breaks the tie.
            ok(c, "status", "Your faction: Harkonnen | Leader: Not elected | Emperor: Bob");
        }
    }

    @Test void invasionCostAndDefence() throws Exception {
        try (Host h = new Host()) {
            // Config changed at runtime applies at once, without a reload.
            var c = h.plugin.getConfig();
            c.set("politics.invasion-cost", 100);
            c.set("politics.defenders-needed", 2);
            Player a = join(h, "Ann", "Fremen"), b = join(h, "Bob", "Fremen"), d = join(h, "Dan", "Harkonnen"), e = join(h, "Eve", "Harkonnen");
            run(a, "vote Ann");
            h.economy.depositPlayer(a, 300);
            ok(b, "invasion Harkonnen", "elected leader may invade");
            ok(a, "invasion Fremen", "Specify another playable faction.");
            // The leader's trust must cover the cost of 100 before an invasion starts.
            ok(a, "invasion Harkonnen", "Trust requires 100 Solaris");
            run(a, "deposit 250");
            ok(d, "defend", "no active defense");
            run(a, "invasion harkonnen");
            assertTrue(h.last(d).contains("INVASION: Fremen attacks Harkonnen!"));
            // 250 deposited minus the invasion cost of 100 leaves 150.
            assertTrue(run(a, "status").matches(".*Trust: 150 Solaris.*Active invasion: Fremen -> Harkonnen"));
            ok(a, "invasion Harkonnen", "An invasion is already active.");
            // Only the attacked house can defend, and each member counts once.
            ok(b, "defend", "no active defense");
            ok(d, "defend", "registered (1).");
            ok(d, "defend", "already contributed");
            // The second defender reaches defenders-needed of 2: the repel message comes first,
            // then the registration.
            assertTrue(run(e, "defend").matches(".*Harkonnen has repelled the invasion!\\|.*registered \\(2\\)\\."));
            ok(d, "defend", "no active defense");
            // A new invasion starts the defender count from 1 again.
            run(a, "invasion Harkonnen");
            ok(d, "defend", "registered (1).");
        }
    }

    @Test void appointmentsAuthoriseOnlyThisWeek() throws Exception {
        try (Host h = new Host()) {
            Player e = join(h, "Emp", "Atreides"), x = join(h, "Xan", "Ordos");
            ok(e, "steward Ordos", "Only the elected Emperor");
            run(x, "emperorvote Emp");
            ok(x, "steward Ordos", "Only the elected Emperor");
            ok(e, "steward Spice", "Choose a playable faction.");
            // Only the elected Emperor may appoint, and only once per term; house names are
            // accepted in any case.
            ok(e, "steward ordos", "IMPERIAL APPOINTMENT: Ordos is now Specerhuis");
            ok(e, "steward Fremen", "already been made during your term");
            run(e, "houseofwater Fremen");
            Politics p = h.plugin.politics;
            assertTrue(p.isAuthorizedSpice("Ordos") && p.isAuthorizedWater("Fremen"));
            assertFalse(p.isAuthorizedSpice("Fremen") || p.isAuthorizedWater("Ordos") || p.freeArrakis("Ordos"));
            // Without a database, the Fresh checks fail and the Emperor holds no current offices.
            assertFalse(p.isAuthorizedSpiceFresh("Ordos") || p.isAuthorizedWaterFresh("Fremen") || !p.currentPoliticalOffices(e.getUniqueId()).isEmpty());
            Map<String, Object> s = p.websiteSnapshot();
            assertEquals(List.of("Emp", "Ordos", "Fremen"), List.of(s.get("emperor"), s.get("spiceSteward"), s.get("houseOfWater")));
            long w = week(h);
            // The edict entry alone grants free Arrakis to the named house.
            restart(h, y -> y.set("edict.arrakis.house", "Ordos"));
            p = h.plugin.politics;
            assertTrue(p.freeArrakis("Ordos") && !p.freeArrakis("Fremen"));
            // Backdating the appointment to the previous week voids it, and it leaves the
            // snapshot.
            restart(h, y -> y.set("appointments.steward.week", w - 1));
            p = h.plugin.politics;
            assertFalse(p.isAuthorizedSpice("Ordos") || p.freeArrakis("Ordos"));
            assertNull(p.websiteSnapshot().get("spiceSteward"));
            // The stale appointment no longer blocks a new one for this term.
            ok(join(h, "Emp", "Atreides"), "steward Corrino", "Corrino is now Specerhuis");
            assertTrue(p.isAuthorizedSpice("Corrino") && p.isAuthorizedWater("Fremen"));
        }
    }

    @Test void interimHolderOverridesTallyWhileActive() throws Exception {
        try (Host h = new Host()) {
            Player e = join(h, "Emp", "Atreides");
            run(e, "emperorvote Emp");
            run(e, "vote Emp");
            run(e, "steward Ordos");
            long now = System.currentTimeMillis();
            String id = UUID.randomUUID().toString();
            // An active interim holder replaces the voted Emperor; its name comes from config, and
            // the snapshot shows "Unknown player" for a UUID no player has.
            restart(h, y -> interim(y, id, now - 1000, now + 3600000).set("interim.emperor.name", "Bad name!"));
            e = join(h, "Emp", "Atreides");
            ok(e, "status", "Emperor: Bad name!");
            ok(e, "steward Fremen", "Only the elected Emperor");
            Map<String, Object> s = h.plugin.politics.websiteSnapshot();
            // Entry 3 of leaders is the house the tested player serves, and that player stays its
            // leader.
            assertEquals(List.of("Unknown player", "Emp"), List.of(s.get("emperor"), ((Map<?, ?>) ((List<?>) s.get("leaders")).get(3)).get("leader")));
            // The Emperor's appointment lapses while the interim holder rules.
            assertNull(s.get("spiceSteward"));
            assertFalse(h.plugin.politics.isAuthorizedSpice("Ordos"));
            // Moving startsAt into the future makes the interim inactive, so the tally and the
            // appointment return.
            restart(h, y -> y.set("interim.emperor.startsAt", now + 3600000));
            assertEquals("Emp", h.plugin.politics.websiteSnapshot().get("emperor"));
            assertTrue(h.plugin.politics.isAuthorizedSpice("Ordos"));
            var y = interim(new YamlConfiguration(), id, 100, 200);
            // The window includes startsAt and excludes expiresAt: 99 and 200 give "", while 100
            // and 199 give the id.
            for (long t : new long[] {99, 100, 199, 200}) assertEquals(t >= 100 && t < 200 ? id : "", Politics.interimWinner(y, "votes.emperor.1", t));
        }
    }

    @Test void levyIsClampedRoundedUpAndAddedToTrust() throws Exception {
        try (Host h = new Host()) {
            Politics p = h.plugin.politics;
            var c = h.plugin.getConfig();
            // The default rate takes 13 of 1000, rounded up; a negative amount gives 0.
            assertEquals(13, p.levyAmount(1000));
            assertEquals(0, p.levyAmount(-5));
            assertEquals(13, p.levy(null, 1000));
            assertEquals(0, p.levy(null, 0));
            // The rate is clamped to 0..1: 2.0 takes all 7 and -1.0 takes none.
            c.set("politics.trust-levy", 2.0);
            assertEquals(7, p.levyAmount(7));
            c.set("politics.trust-levy", -1.0);
            assertEquals(0, p.levyAmount(7));
            c.set("politics.trust-levy", 0.07);
            assertEquals(7, p.levyAmount(100));
            c.set("politics.trust-levy", 0.5);
            // 0.5 of 7 is 3.5, rounded up to 4.
            assertEquals(4, p.levy(null, 7));
            // Only levy adds to trust: 13 plus 0 plus 4 makes 17, while levyAmount adds nothing.
            ok(h.join("Tax"), "status", "Vaerkring Trust: 17 Solaris");
        }
    }

    @Test void sharedStateOnBothDatabases() throws Exception {
        // Two hosts share one database, so a change made on one must show on the other.
        for (String url : new String[] {Host.POSTGRES, Host.MARIADB}) {
            try (Host a = Host.database(url)) {
                // Blanks the stored politics state so earlier runs do not change the totals.
                Host.sql(url, "UPDATE dune_politics SET yaml='' WHERE id=1");
                try (Host b = Host.database(url)) {
                    Player p = join(a, Host.unique("Pol"), "Fremen");
                    String n = p.getName();
                    a.economy.depositPlayer(p, 400);
                    run(p, "deposit 250");
                    ok(b.join(Host.unique("Obs")), "status", "Vaerkring Trust: 250 Solaris");
                    // With the table renamed, a deposit fails and levy returns 0; finally renames
                    // it back so later tests see the table.
                    Host.sql(url, "ALTER TABLE dune_politics RENAME TO dune_politics_off");
                    try {
                        ok(p, "deposit 100", "Deposit failed");
                        assertEquals(0, a.plugin.politics.levy(null, 100), url);
                    } finally { Host.sql(url, "ALTER TABLE dune_politics_off RENAME TO dune_politics"); }
                    // The failed 100 deposit was not taken: 400 minus 250 leaves 150.
                    assertEquals(150.0, a.economy.getBalance(p), url);
                    ok(p, "status", "Vaerkring Trust: 250 Solaris");
                    for (String c : new String[] {"vote " + n, "emperorvote " + n, "steward Fremen", "houseofwater Fremen"}) run(p, c);
                    Politics q = b.plugin.politics;
                    assertTrue(q.isAuthorizedSpice("Fremen") && q.isAuthorizedSpiceFresh("Fremen") && q.isAuthorizedWaterFresh("Fremen"), url);
                    // House names in the Fresh checks are case-sensitive.
                    assertFalse(q.isAuthorizedSpiceFresh("fremen") || q.isAuthorizedWaterFresh("Ordos"), url);
                    UUID id = p.getUniqueId();
                    String tail = ":" + week(b) + ":" + id;
                    // The player has not joined b yet, so b reports only the emperor office; each
                    // value is the office, the election week and the UUID.
                    assertEquals(Map.of("emperor", "emperor" + tail), q.currentPoliticalOffices(id), url);
                    a.server.quit(p);
                    b.join(n);
                    Map<String, String> o = q.currentPoliticalOffices(id);
                    // After quitting a and joining b, all four offices appear, and the
                    // spice-steward value carries the UUID a second time.
                    assertEquals(Set.of("emperor", "house-leader:Fremen", "water-steward:Fremen", "spice-steward:Fremen"), o.keySet(), url);
                    assertEquals("spice-steward:Fremen" + tail + ":" + id, o.get("spice-steward:Fremen"), url);
                }
            }
        }
    }
}
