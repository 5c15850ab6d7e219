// Stand-in for Bukkit's PluginManager: the loaded plugins and event dispatch to @EventHandler methods.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Listener listener, Plugin plugin, Method method, EventHandler settings) {}

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler settings = method.getAnnotation(EventHandler.class);
                if (settings == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
                method.setAccessible(true);
                handlers.add(new Handler(listener, plugin, method, settings));
            }
        }
    }

    public void unregisterAll(Listener listener) { handlers.removeIf(h -> h.listener == listener); }

    /** Calls every matching handler, lowest priority first; cancelled events skip ignoreCancelled handlers. */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>(handlers.stream()
                .filter(h -> h.method.getParameterTypes()[0].isInstance(event)).toList());
        matching.sort(Comparator.comparing(h -> h.settings.priority()));
        for (Handler handler : matching) {
            // A handler unregistered while this event is being dispatched is skipped here; Bukkit
            // iterates a baked snapshot and still calls it.
            if (!handlers.contains(handler) || !handler.plugin.isEnabled()) continue;
            if (handler.settings.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                handler.plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }

    public void enablePlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
        if (plugin instanceof JavaPlugin java) java.setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) return;
        java.setEnabled(false);
        // Services the plugin registered stay registered here; Bukkit's disable also unregisters
        // them.
        handlers.removeIf(h -> h.plugin == plugin);
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    /** Disables every plugin, the last loaded first. */
    public void disableAll() { new ArrayList<>(plugins.values()).reversed().forEach(this::disablePlugin); }
}
