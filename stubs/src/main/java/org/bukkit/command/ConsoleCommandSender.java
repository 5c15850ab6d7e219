// Stand-in for Bukkit's ConsoleCommandSender: the server console, which has every permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final List<String> messages = new ArrayList<>();

    public ConsoleCommandSender(Server server) { this.server = server; }

    @Override public void sendMessage(String message) { messages.add(message); server.print(getName(), message); }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public String getName() { return "CONSOLE"; }
    /** Every message the console was sent, in order (host side). */
    public List<String> messages() { return messages; }
}
