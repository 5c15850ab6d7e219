// Stand-in for SCore's ExecutableItemsAPI: definitions (id and material) registered by the host; a built item
// carries its id under executableitems:ei-id.
package com.ssomar.score.api.executableitems;

import com.ssomar.score.api.executableitems.config.ExecutableItemsManagerInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ExecutableItemsAPI {
    private static final Map<String, Material> DEFINITIONS = new HashMap<>();

    private ExecutableItemsAPI() {}

    /** Host side: defines an item, as an ExecutableItems config file would. */
    public static void define(String id, Material material) { DEFINITIONS.put(id, material); }

    public static ExecutableItemsManagerInterface getExecutableItemsManager() {
        return id -> Optional.ofNullable(DEFINITIONS.get(id)).map(material -> (amount, creator, creatorId) -> {
            ItemStack item = new ItemStack(material, amount);
            ItemMeta meta = item.getItemMeta();
            meta.getPersistentDataContainer().set(new NamespacedKey("executableitems", "ei-id"), PersistentDataType.STRING, id);
            item.setItemMeta(meta);
            return item;
        });
    }
}
