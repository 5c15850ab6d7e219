/*
 * Exercises ServerJobs through the dune serverjobs command, direct harvest calls and a Vault
 * Economy registered on the Host. edit rewrites server-jobs.yml on disk so that a reload or a
 * fresh load reads the change, and run returns the last message sent to the player. Tests cover
 * the offer rotation, accepting and paying a contract, refusals, an admin reload that drops a
 * changed job, and loading stale saved state that rotates offers and fines expired contracts.
 */
package com.example.dunerealms;

import static org.junit.jupiter.api.Assertions.*;

import com.example.dunerealms.ServerJobs.OfferView;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ServerJobsTest {
    static void edit(Host h, String path, Object value) throws Exception {
        var y = YamlConfiguration.loadConfiguration(h.data("server-jobs.yml"));
        y.set(path, value); y.save(h.data("server-jobs.yml"));
    }

    /**
     * Returns only the latest message, so each check sees the reply to this command.
     */
    static String run(Host h, Player p, String args) { p.performCommand("dune serverjobs " + args); return h.last(p); }

    @Test void listViewsAcceptHarvestPays() throws Exception {
        try (Host h = new Host()) {
            Player p = h.join("Sti"); var j = h.plugin.serverJobs; run(h, p, "");
            assertEquals(4, p.messages().size());
            // Each offer in the current rotation is listed as its id followed by a separator.
            for (String id : j.offerIds()) assertTrue(p.messages().stream().anyMatch(m -> m.contains(id + " | ")));
            assertEquals(j.offerIds(), j.offerViews().stream().map(OfferView::id).toList());
            // The rotation is a subset of four configured jobs; each fine is 5% of pay rounded up,
            // so 250 gives 12.5 and then 13.
            assertTrue(Set.of(new OfferView("spice-run", "Spice Run", 32, 250, 15, 13), new OfferView("deep-desert-haul", "Deep Desert Haul", 128, 1200, 45, 60),
                    new OfferView("sietch-supply", "Sietch Supply", 64, 600, 30, 30), new OfferView("guild-tithe", "Guild Tithe", 16, 120, 10, 6)).containsAll(j.offerViews()));
            assertEquals("Deep Desert Haul | 128 spice | 1200 Solaris | 45 min | 5% failure fine", j.describe("deep-desert-haul"));
            assertEquals("Unavailable", j.describe("x"));
            var o = j.offerViews().get(0);
            assertTrue(run(h, p, "accept " + o.id()).contains("Accepted " + o.title()));
            // One spice short of the requirement pays nothing.
            j.harvest(p, o.required() - 1); assertEquals(o.required() - 1, j.activeView(p).harvested()); assertEquals(0, h.economy.getBalance(p));
            // Five more overshoot the requirement and pay the offer's pay exactly once, ending the
            // contract.
            j.harvest(p, 5); assertEquals(o.pay(), h.economy.getBalance(p));
            assertTrue(h.last(p).contains("contract complete"));
            assertEquals("No active contract", j.activeDescription(p));
        }
    }

    @Test void refusalsAndAdminReload() throws Exception {
        try (Host h = new Host()) {
            Player p = h.join("Jam"); var j = h.plugin.serverJobs;
            String on = j.offerIds().get(0), off = Set.of("spice-run", "deep-desert-haul", "sietch-supply", "guild-tithe").stream().filter(i -> !j.offerIds().contains(i)).findAny().get();
            assertEquals("Job not available in the current rotation.", run(h, p, "accept " + off));
            // A player holds one contract at a time.
            run(h, p, "accept " + on); assertEquals("Finish your existing Koopkring contract first.", run(h, p, "accept " + j.offerIds().get(1)));
            // Changing a job's pay on disk has no effect until an admin reload.
            edit(h, "jobs." + on + ".pay", 0);
            assertEquals("Admin only.", run(h, p, "reload"));
            assertEquals(3, j.offerIds().size());
            p.permit("dune.admin", true); run(h, p, "reload");
            // After the reload the changed job leaves the rotation, which drops from 3 to 2
            // offers.
            assertEquals(List.of(false, 2), List.of(j.offerIds().contains(on), j.offerIds().size()));
            assertEquals("Contract no longer available", j.activeDescription(p));
            h.economy.depositPlayer(p, 100); h.server.tick(20);
            // The orphaned contract is cleared within 20 ticks without a fine, so the balance
            // stays at 100.
            assertEquals(100, h.economy.getBalance(p));
            assertEquals("No active contract", j.activeDescription(p));
        }
    }

    @Test void staleStateRotatesAndFinesOnLoad() throws Exception {
        try (Host h = new Host()) {
            Player p = h.join("Ot"), q = h.join("Li");
            h.economy.depositPlayer(p, 100); h.server.stop(); long now = Instant.now().getEpochSecond();
            // Accepted-at 900 seconds ago puts p's 15-minute Spice Run exactly at expiry, while
            // q's from 90 seconds ago still has 810 seconds left.
            Files.writeString(h.data("server-jobs-state.yml").toPath(), "rotation-start: 3600\nactive:\n  " + p.getUniqueId() + ": {id: spice-run, accepted-at: " + (now - 900)
                    + "}\n  " + q.getUniqueId() + ": {id: spice-run, accepted-at: " + (now - 90) + ", harvested: 5}\n");
            edit(h, "offers-per-hour", 2);
            // A new Server on the same folder acts as a restart that reads the edited config and
            // the written state.
            h.server = new Server(h.folder.toFile());
            var a = h.server.createWorld("arrakis"); p = h.server.join("Ot", a); q = h.server.join("Li", a);
            h.server.getServicesManager().register(Economy.class, h.economy); var j = ((DuneCore) h.server.loadPlugin()).serverJobs;
            // The rotation start is an hour into the epoch, long past, so a new rotation is built
            // with offers-per-hour 2.
            assertEquals(2, j.offerIds().size());
            assertTrue(q.messages().getFirst().contains("[Koopkring]"));
            assertTrue(h.last(p).contains("failed: Spice Run. Fine: 13 Solaris"));
            // Loading fines p's expired contract 13 Solaris, leaving 100 minus 13, 87.
            assertEquals(87, h.economy.getBalance(p));
            assertNull(j.activeView(p)); var v = j.activeView(q);
            assertEquals(new ServerJobs.ActiveView("Spice Run", 5, 32, 250, v.secondsLeft()), v);
            assertTrue(v.secondsLeft() > 800 && v.secondsLeft() <= 810);
            // 810 seconds left is 13.5 minutes, shown as 13 min.
            assertEquals("Spice Run | 5/32 spice | 13 min left", j.activeDescription(q));
        }
    }
}
