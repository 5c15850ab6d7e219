/*
 * Enables the plugin only when a Vault economy is registered and, if a JDBC URL is configured, the
 * shared database opens; if either fails it disables itself before any part is built. onEnable
 * then builds Politics, water, the admin menu, server jobs and sandworms, and registers this class
 * for world, join and quit events. The factions map is the state shared here: Politics reads it,
 * SharedDatabase fills it on join and writes it back on quit or disable, and /dune faction edits
 * it. Each /dune subcommand is dispatched on its first argument to the matching part.
 */
package com.example.dunerealms;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin the server loads: creates the parts, shares one faction map between them, loads and
 * releases shared profiles on join and quit, and routes /dune.
 */
public final class DuneCore extends JavaPlugin implements Listener {
    /**
     * Sent for an unknown or missing subcommand and for a malformed summon.
     */
    private static final String USAGE = ChatColor.GOLD + "/dune water|politics|bounty|serverjobs|summon sandworm|faction <house>|admin";
    /**
     * Player UUID to canonical house name; this one instance is handed to Politics and to every
     * database load and release, so all of them see the same entries. A missing entry means no
     * house, which factionOf reports as "".
     */
    private final Map<UUID, String> factions = new HashMap<>();
    /**
     * Stays null when no JDBC URL is configured; every path that reaches the database checks for
     * null first.
     */
    SharedDatabase database;
    Politics politics;
    ArrakisWater water;
    AdminGui adminGui;
    ServerJobs serverJobs;
    SandwormMobs sandworms;

    @Override public void onEnable() {
        saveDefaultConfig();
        RegisteredServiceProvider<Economy> service = getServer().getServicesManager().getRegistration(Economy.class);
        // Returning here leaves every part null; onDisable still runs on disable, which is why it
        // null-checks the worms and the database.
        if (service == null) {
            getLogger().severe("No Vault economy found; disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        Economy economy = service.getProvider();
        // A missing or blank URL runs without the database, but a configured URL that cannot
        // connect stops the plugin rather than silently running without it.
        if (!getConfig().getString("database.jdbc-url", "").isBlank()) {
            try {
                database = new SharedDatabase(this);
            } catch (SQLException ex) {
                getLogger().severe("Shared database unavailable: " + ex.getMessage());
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        }
        // database may be null here; Politics then keeps its state without it.
        politics = new Politics(this, factions, economy, database);
        water = new ArrakisWater(this, economy, politics);
        getServer().getPluginManager().registerEvents(water, this);
        adminGui = new AdminGui(this);
        serverJobs = new ServerJobs(this, economy);
        // Jobs are loaded at enable, before any /dune serverjobs command can reach them.
        serverJobs.load();
        sandworms = new SandwormMobs(this, new NamespacedKey(this, "sandworm"));
        getServer().getPluginManager().registerEvents(this, this);
        // A world that already exists at enable never fires WorldInitEvent for this plugin, so it
        // gets its populator here; worlds created later get theirs from onWorldInit.
        World arrakis = getServer().getWorld("arrakis");
        if (arrakis != null) arrakis.getPopulators().add(new ArrakisWater.SietchPopulator());
        getCommand("dune").setExecutor(this);
    }

    /** Releases every loaded profile before the worms and the database close. */
    @Override public void onDisable() {
        // Profiles are written back while the database is still open; closing it first would make
        // every one of these saves fail.
        getServer().getOnlinePlayers().forEach(this::release);
        if (sandworms != null) sandworms.close();
        if (database != null) database.close();
    }

    @EventHandler public void onWorldInit(WorldInitEvent e) {
        if (e.getWorld().getName().equalsIgnoreCase("arrakis")) e.getWorld().getPopulators().add(new ArrakisWater.SietchPopulator());
    }

    @EventHandler public void onJoin(PlayerJoinEvent e) {
        // Without the database nothing is loaded, and a house is set only through /dune faction.
        if (database == null) return;
        try {
            database.loadPlayer(e.getPlayer(), factions);
        } catch (Exception ex) {
            // A player whose profile cannot be loaded is kicked with the error text rather than
            // playing without it.
            e.getPlayer().kickPlayer(ex.getMessage());
        }
    }

    @EventHandler public void onQuit(PlayerQuitEvent e) { release(e.getPlayer()); }

    /** A failed save is logged; SharedDatabase has written the recovery file. */
    private void release(Player p) {
        if (database == null) return;
        try {
            database.releasePlayer(p, factions);
        } catch (Exception ex) {
            getLogger().warning("Profile save failed for " + p.getName() + ": " + ex.getMessage());
        }
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true means the console gets only this message, never the command's usage text.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Only players can use /dune.");
            return true;
        }
        // No arguments become "", which falls to the usage default; Locale.ROOT keeps the
        // lowercasing independent of the server's locale.
        switch (args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT)) {
            case "water" -> water.command(p, args);
            case "politics" -> politics.command(p, args);
            case "bounty" -> {
                if (database == null) p.sendMessage(ChatColor.RED + "Bounties need the shared database.");
                else BountyJobs.command(database, p, args);
            }
            case "serverjobs" -> serverJobs.command(p, args);
            case "summon" -> summon(p, args);
            case "faction" -> {
                // Example from the tests: "atreides" becomes "Atreides", while "spacing" gives
                // null and the house list is shown.
                String house = args.length < 2 ? null : politics.canon(args[1]);
                if (house == null) p.sendMessage(ChatColor.RED + "Choose a house: " + String.join(", ", Politics.HOUSES));
                else {
                    // Only the in-memory map changes; with the database on, it is saved when the
                    // player is released.
                    factions.put(p.getUniqueId(), house);
                    p.sendMessage(ChatColor.GREEN + "You now serve House " + house + ".");
                }
            }
            case "admin" -> adminGui.open(p);
            default -> p.sendMessage(USAGE);
        }
        return true;
    }

    private void summon(Player p, String[] args) {
        // Checks run in order: argument, then dune.admin permission, then the player's world, so a
        // non-admin never learns the world rule.
        if (args.length < 2 || !args[1].equalsIgnoreCase("sandworm")) p.sendMessage(USAGE);
        else if (!p.hasPermission("dune.admin")) p.sendMessage(ChatColor.RED + "Admin only.");
        else if (!p.getWorld().getName().equalsIgnoreCase("arrakis")) p.sendMessage(ChatColor.RED + "Sandworms only rise on Arrakis.");
        else {
            sandworms.spawn(p.getLocation(), p);
            p.sendMessage(ChatColor.GOLD + "Shai-Hulud rises.");
        }
    }

    /** Runs an admin menu button's /dune command as the player. */
    void runGuiCommand(Player player, String command) { player.performCommand("dune " + command); }

    /**
     * Falls back to 200 when the config has no spice.sell-price.
     */
    int spiceSellPrice() { return getConfig().getInt("spice.sell-price", 200); }

    /**
     * Returns "" for a player without a house, never null.
     */
    String factionOf(Player p) { return factions.getOrDefault(p.getUniqueId(), ""); }

    /**
     * Only logs the sale at warning level; nothing else is recorded.
     */
    void reportSmuggling(Player p, String goods, int gross) {
        getLogger().warning("Smuggling: " + p.getName() + " sold " + goods + " for " + gross + " Solaris gross.");
    }

    SharedDatabase sharedDatabase() { return database; }
}
