/*
 * Starts a full Host without a database and checks what onEnable wires up, the /dune routing for
 * players and the console, and the teardown onDisable performs. A second test checks that a
 * missing economy or an unreachable database leaves the plugin disabled with nothing built.
 */
package com.example.dunerealms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sniffer;
import org.junit.jupiter.api.Test;

class CoreTest {
    private static String run(Host host, Player p, String line) {
        p.performCommand(line);
        return host.last(p);
    }

    /**
     * True when any populator on w is a SietchPopulator.
     */
    private static boolean sietch(World w) {
        return w.getPopulators().stream().anyMatch(ArrakisWater.SietchPopulator.class::isInstance);
    }

    @Test void enablesWiresAndRoutesDune() throws Exception {
        try (Host host = new Host()) {
            DuneCore core = host.plugin;
            assertTrue(core.isEnabled());
            assertTrue(host.data("config.yml").isFile());
            assertNull(core.database);
            assertNotNull(core.politics); assertNotNull(core.water); assertNotNull(core.adminGui);
            assertNotNull(core.serverJobs); assertNotNull(core.sandworms);
            // Arrakis gets the populator at enable and the other world does not; a world created
            // later gets it through onWorldInit, which also matches the name without regard to
            // case.
            assertTrue(sietch(host.arrakis));
            assertFalse(sietch(host.world));
            assertTrue(sietch(host.arrakis = host.server.createWorld("arrakis")));
            assertFalse(sietch(host.server.createWorld("other")));

            Player p = host.join("Router");
            assertTrue(run(host, p, "dune").contains("/dune water|politics|bounty|serverjobs"));
            assertTrue(run(host, p, "dune water status").startsWith("Water career: guild."));
            p.performCommand("dune politics status");
            // Status prints several lines, and the trust line is fourth from the end.
            assertTrue(p.messages().get(p.messages().size() - 4).contains("Vaerkring Trust: 0 Solaris"));
            assertTrue(run(host, p, "dune bounty").contains("Bounties need the shared database."));
            p.performCommand("dune serverjobs");
            assertTrue(p.messages().stream().anyMatch(m -> m.contains("=== Koopkring Hourly Contracts ===")));
            assertTrue(run(host, p, "dune faction atreides").contains("You now serve House Atreides."));
            assertEquals("Atreides", core.factionOf(p));
            assertTrue(run(host, p, "dune faction spacing").contains("Choose a house: Fremen, Harkonnen, Corrino, Atreides, Ordos"));
            assertEquals("Atreides", core.factionOf(p));
            assertTrue(run(host, p, "dune summon sandworm").contains("Admin only."));
            // The admin menu refuses a player who lacks staff moderation permission.
            assertTrue(run(host, p, "dune admin").contains("Staff moderation permission required."));
            // An unknown subcommand falls to the usage text.
            assertTrue(run(host, p, "dune guildnpc").contains("/dune water|politics|bounty|serverjobs"));
            p.permit("dune.admin", true);
            assertTrue(run(host, p, "dune summon sandworm").contains("Shai-Hulud rises."));
            Sniffer body = (Sniffer) host.arrakis.getEntities().stream().filter(Sniffer.class::isInstance).findFirst().orElseThrow();
            assertTrue(body.isInvisible() && host.arrakis.getEntities().stream().anyMatch(BlockDisplay.class::isInstance));

            // Returns true because onCommand always does, even when it refuses the console.
            assertTrue(host.server.dispatchCommand(host.server.getConsoleSender(), "dune water"));
            assertEquals("Only players can use /dune.", host.server.getConsoleSender().messages().getLast());
            // Stopping runs onDisable, which closes the worms: the body becomes visible again and
            // every block display is gone.
            host.server.stop();
            assertFalse(body.isInvisible() || core.isEnabled());
            assertTrue(host.arrakis.getEntities().stream().noneMatch(BlockDisplay.class::isInstance));
        }
    }

    @Test void enableRefusedWithoutEconomyOrDatabase() throws Exception {
        File folder = Files.createTempDirectory("dune").toFile();
        try {
            Server server = new Server(folder);
            server.createWorld("arrakis");
            // No economy is registered on this server, so onEnable disables at once and politics
            // stays null.
            DuneCore core = (DuneCore) server.loadPlugin();
            assertFalse(core.isEnabled());
            assertNull(core.politics);
            // The command fails because the plugin is disabled.
            assertFalse(server.dispatchCommand(server.join("NoBank", server.getWorld("arrakis")), "dune water status"));
            server.stop();
        } finally {
            // Deletes the temporary folder deepest first, so each directory is empty before it is
            // removed.
            try (Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) { files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete); }
        }
        // A port with nothing listening makes the connection fail; onEnable returns before adding
        // the populator and before registering onWorldInit, so Arrakis has none.
        try (Host host = new Host("database.jdbc-url=jdbc:postgresql://127.0.0.1:1/none")) {
            assertFalse(host.plugin.isEnabled());
            assertNull(host.plugin.politics);
            assertFalse(sietch(host.arrakis));
            assertFalse(host.join("NoBase").performCommand("dune water status"));
        }
    }
}
