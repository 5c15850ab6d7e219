// Stand-in for Bukkit's ServicesManager: services (such as Vault's Economy) that the host registers.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class ServicesManager {
    private final Map<Class<?>, Object> services = new HashMap<>();

    /**
     * A second provider replaces the first here; Bukkit keeps both, ranked by priority.
     */
    public <T> void register(Class<T> service, T provider) { services.put(service, provider); }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
    }
}
