/*
 * Creates a throwaway server in a temporary folder, registers an in-memory economy and loads
 * DuneCore. Settings passed to the constructor go into the plugin's config.yml before the first
 * start. start can be called again after server.stop to restart on the same data, which the
 * politics tests use. close stops the server and then deletes the folder.
 */
package com.example.dunerealms;

import host.MemoryEconomy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

/** The stand-in server with the plugin loaded from plugin.yml, as the tests start it. */
final class Host implements AutoCloseable {
    /**
     * Each database setting can be overridden through an environment variable.
     */
    static final String USER = System.getenv().getOrDefault("DUNE_DB_USER", "dune");
    static final String PASSWORD = System.getenv().getOrDefault("DUNE_DB_PASSWORD", "dune");
    static final String POSTGRES = System.getenv().getOrDefault("DUNE_PG_URL", "jdbc:postgresql://127.0.0.1:5432/dune");
    static final String MARIADB = System.getenv().getOrDefault("DUNE_MYSQL_URL", "jdbc:mysql://127.0.0.1:3306/dune");

    final Path folder;
    final MemoryEconomy economy = new MemoryEconomy();
    Server server;
    World world, arrakis;
    DuneCore plugin;

    /** Starts with a fresh data folder; settings are "path=value" lines (values read as YAML) written to config.yml first. */
    Host(String... settings) throws Exception {
        folder = Files.createTempDirectory("dune");
        YamlConfiguration config = new YamlConfiguration();
        // Each setting is split at its first '=' and the value is parsed as YAML, so
        // "politics.trust-levy=0.5" stores a number, not a string.
        for (String setting : settings) config.set(setting.substring(0, setting.indexOf('=')), new Yaml().load(setting.substring(setting.indexOf('=') + 1)));
        // Written only when settings are given; otherwise saveDefaultConfig supplies the defaults
        // at enable.
        if (settings.length > 0) config.save(new File(folder.toFile(), "DuneRealms/config.yml"));
        start();
    }

    /** A host whose plugin uses the shared database at url, as a fresh server process (BountyJobs makes its tables once a process). */
    static Host database(String url) throws Exception {
        // BountyJobs keeps a static flag so it creates its tables only once; clearing it makes
        // this host set them up again as a new process would.
        var schemaReady = BountyJobs.class.getDeclaredField("schemaReady");
        schemaReady.setAccessible(true);
        schemaReady.set(null, false);
        return new Host("database.jdbc-url=" + url, "database.username=" + USER, "database.password=" + PASSWORD);
    }

    /** Starts (or, after stop, restarts) the server on the same data folder. */
    void start() throws Exception {
        server = new Server(folder.toFile());
        world = server.createWorld("world");
        arrakis = server.createWorld("arrakis");
        // The economy must be registered before loadPlugin, or onEnable finds no Vault provider
        // and disables.
        server.getServicesManager().register(Economy.class, economy);
        plugin = (DuneCore) server.loadPlugin();
    }

    Player join(String name) { return server.join(name, arrakis); }

    /** A player name no other test or run uses, so shared database rows never collide. */
    static String unique(String name) { return name + UUID.randomUUID().toString().substring(0, 6); }

    File data(String name) { return new File(plugin.getDataFolder(), name); }

    /**
     * Returns "" for a player with no messages yet.
     */
    String last(Player player) { return player.messages().isEmpty() ? "" : player.messages().getLast(); }

    static void sql(String url, String statement) throws SQLException {
        // Opens a new connection for each statement and closes it at once.
        try (Connection c = DriverManager.getConnection(url, USER, PASSWORD); Statement s = c.createStatement()) { s.execute(statement); }
    }

    @Override public void close() throws IOException {
        // Stopping first lets onDisable save profiles before the folder is deleted.
        server.stop();
        try (Stream<Path> files = Files.walk(folder)) { files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete); }
    }
}
