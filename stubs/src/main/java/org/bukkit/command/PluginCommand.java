// Stand-in for Bukkit's PluginCommand: a command a plugin declared, run by its executor (the plugin by default).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
        this.executor = owner instanceof CommandExecutor e ? e : null;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    /**
     * Bukkit also checks that the owner is enabled and that the sender has the permission, and
     * prints the usage message on false.
     */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
