// Stand-in for Bukkit's JavaPlugin: a plugin's data folder, config, logger, commands and enable/disable hooks.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin, CommandExecutor {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private YamlConfiguration config;
    private boolean enabled;

    /** Called by the host's loader before onEnable. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server; this.name = name; this.dataFolder = dataFolder; this.logger = Logger.getLogger(name);
    }

    public void onEnable() { }
    public void onDisable() { }
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override public String getName() { return name; }
    @Override public Server getServer() { return server; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return enabled; }

    /** Enabling runs onEnable, disabling runs onDisable; the plugin manager calls this. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, the jar's config.yml is not applied as defaults, so keys missing from the
     * file read as absent.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public InputStream getResource(String path) { return getClass().getClassLoader().getResourceAsStream(path); }

    /** Copies a resource of the plugin's jar into its data folder. */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        // Returns silently here; Bukkit logs a warning that the file already exists.
        if (target.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) { logger.severe("Could not save " + path + ": " + e.getMessage()); }
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
