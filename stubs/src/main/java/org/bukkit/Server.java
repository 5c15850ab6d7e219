// Stand-in for Bukkit's Server: the host itself. Holds worlds, players, plugins, services and the ban list; the
// host (console or test) loads the plugin from plugin.yml, joins players, runs commands and advances ticks.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File pluginsFolder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BanList bans = new BanList();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private Consumer<String> output = line -> { };
    private int currentTick;

    /** Starts a server whose plugins keep their data folders under pluginsFolder. */
    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    /** Where every message a player or the console is sent is echoed, prefixed with the receiver's name. */
    public void setOutput(Consumer<String> output) { this.output = output; }
    public void print(String receiver, String message) { output.accept(receiver + ": " + ChatColor.stripColor(message)); }

    public World createWorld(String name) {
        World world = new World(this, name);
        worlds.put(name, world);
        pluginManager.callEvent(new WorldInitEvent(world));
        return world;
    }

    public World getWorld(String name) { return worlds.get(name); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * The type is ignored, so one list serves every type, while Bukkit keeps a separate list per
     * type, such as the IP list.
     */
    public BanList getBanList(BanList.Type type) { return bans; }

    public Entity getEntity(UUID id) {
        for (World world : worlds.values()) { Entity e = world.entity(id); if (e != null) return e; }
        return null;
    }

    public Collection<Player> getOnlinePlayers() { return players.values().stream().filter(Player::isOnline).toList(); }
    public OfflinePlayer[] getOfflinePlayers() { return players.values().toArray(OfflinePlayer[]::new); }
    public Player getPlayer(UUID id) { Player p = players.get(id); return p != null && p.isOnline() ? p : null; }
    public Player getPlayerExact(String name) { return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    /**
     * An unknown id is recorded here as a nameless player, who then shows in getOfflinePlayers,
     * while Bukkit does not list players who never joined.
     */
    public OfflinePlayer getOfflinePlayer(UUID id) { return players.computeIfAbsent(id, known -> new Player(this, known, null)); }

    /**
     * Only online players get the message and are counted, while Bukkit also sends a broadcast to
     * the console.
     */
    public int broadcastMessage(String message) {
        Collection<Player> online = getOnlinePlayers();
        online.forEach(p -> p.sendMessage(message));
        return online.size();
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(owner, size, title); }

    /** A player logs in at the world's spawn; a banned name is refused. Offline-mode ids: one per name. */
    public Player join(String name, World world) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = players.computeIfAbsent(id, known -> new Player(this, known, name));
        if (player.isOnline()) return player;
        if (bans.isBanned(name)) { print(name, "Login refused: you are banned from this server."); return player; }
        player.place(new Location(world, 0.5, world.getHighestBlockYAt(0, 0) + 1, 0.5));
        player.setOnline(true);
        world.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    public void quit(Player player) {
        if (!player.isOnline()) return;
        pluginManager.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        player.closeInventory();
        player.setOnline(false);
        player.remove();
    }

    public int getCurrentTick() { return currentTick; }

    /** Advances the server: entities age one tick, then due tasks run. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (World world : worlds.values()) world.getEntities().forEach(Entity::tickLived);
            scheduler.tick();
        }
    }

    /** Runs "/label args" as the sender; false when no enabled plugin owns the command. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.getPlugin().isEnabled()) return false;
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        // The executor's result is returned, while Bukkit's dispatchCommand gives true for any
        // command it found, whatever the executor returned.
        return command.execute(sender, words[0], args);
    }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    public PluginCommand addCommand(String name, Plugin owner) { return commands.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new PluginCommand(n, owner)); }

    /** Loads and enables the plugin whose plugin.yml is on the classpath. */
    public JavaPlugin loadPlugin() throws IOException, ReflectiveOperationException {
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("No plugin.yml on the classpath");
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (org.bukkit.configuration.InvalidConfigurationException e) { throw new IOException(e); }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        String name = description.getString("name");
        plugin.init(this, name, new File(pluginsFolder, name));
        ConfigurationSection declared = description.getConfigurationSection("commands");
        if (declared != null) for (String command : declared.getKeys(false)) addCommand(command, plugin);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Adds and enables a plugin with no code of its own (SCore, DuneBank...), as another plugin jar would. */
    public JavaPlugin addPlugin(String name) {
        JavaPlugin plugin = new JavaPlugin() { };
        plugin.init(this, name, new File(pluginsFolder, name));
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Stops the server: every plugin is disabled, the last loaded first. */
    public void stop() { pluginManager.disableAll(); }

}
