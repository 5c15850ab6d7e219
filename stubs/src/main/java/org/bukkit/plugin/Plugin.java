// Stand-in for Bukkit's Plugin: what other plugins and the server see of a plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Logger getLogger();
    Server getServer();
    File getDataFolder();
}
