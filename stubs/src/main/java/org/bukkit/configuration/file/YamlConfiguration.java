// Stand-in for Bukkit's YamlConfiguration: a configuration read from and written to YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {
    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";

    public YamlConfiguration() {
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(options).dump(toYaml(this));
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        for (String key : getKeys(false)) {
            set(key, null);
        }
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root == null) {
            return;
        }
        if (!(root instanceof Map<?, ?> map)) {
            throw new InvalidConfigurationException("Top level of the YAML is not a map");
        }
        map.forEach((key, value) -> set(String.valueOf(key), fromYaml(value)));
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) {
            return config;
        }
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // The failure is logged at WARNING here, while Bukkit logs a failed load at SEVERE.
            Logger.getLogger("Bukkit").log(Level.WARNING, "Cannot load " + file, e);
        }
        return config;
    }

    // Turns sections, item stacks and arrays into the plain maps and lists SnakeYAML writes.
    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                map.put(key, toYaml(section.get(key)));
            }
            return map;
        }
        // Only ItemStack is treated as serializable here, while Bukkit writes every
        // ConfigurationSerializable through its representer.
        if (value instanceof ItemStack item) {
            return toYaml(item.serialize());
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, child) -> copy.put(String.valueOf(key), toYaml(child)));
            return copy;
        }
        if (value instanceof Object[] array) {
            return toYaml(Arrays.asList(array));
        }
        if (value instanceof Collection<?> collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : collection) {
                list.add(toYaml(element));
            }
            return list;
        }
        return value;
    }

    // Gives maps String keys, and turns serialized item stacks back into ItemStack objects.
    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, child) -> copy.put(String.valueOf(key), fromYaml(child)));
            // Only item stacks are rebuilt from the "==" key here, while Bukkit rebuilds any
            // registered ConfigurationSerializable class this way.
            return ITEM_STACK.equals(copy.get("==")) ? ItemStack.deserialize(copy) : copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object element : list) {
                copy.add(fromYaml(element));
            }
            return copy;
        }
        return value;
    }
}
