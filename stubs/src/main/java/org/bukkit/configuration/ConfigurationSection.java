// Stand-in for Bukkit's ConfigurationSection: a tree of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected ConfigurationSection() {
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                for (String sub : section.getKeys(true)) {
                    keys.add(key + "." + sub);
                }
            }
        });
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        return get(path, null);
    }

    /**
     * An empty path looks up the key "" here, while Bukkit returns the section itself.
     */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.getOrDefault(path, def);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1), def) : def;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            String rest = path.substring(dot + 1);
            if (values.get(head) instanceof ConfigurationSection section) {
                section.set(rest, value);
            } else if (value != null) {
                createSection(head).set(rest, value);
            }
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = createSection(path);
            map.forEach((key, child) -> section.set(String.valueOf(key), child));
        } else {
            values.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        // Sections and lists give the default here, while Bukkit's getString turns any present
        // value into text.
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection || value instanceof Collection
                ? def : String.valueOf(value);
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0L);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element != null) {
                    // Any non-null element becomes text here, a map included, while Bukkit keeps
                    // only strings and primitive wrappers.
                    strings.add(String.valueOf(element));
                }
            }
        }
        return strings;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
