// Stand-in for Bukkit's ItemMeta: an item's name, lore, model and data container.
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Serializable, Cloneable {
    private String displayName;
    private ArrayList<String> lore;
    private NamespacedKey itemModel;
    private PersistentDataContainer data = new PersistentDataContainer();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }
    public void setItemModel(NamespacedKey model) { itemModel = model; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isEmpty() { return displayName == null && lore == null && itemModel == null && data.isEmpty(); }

    @Override public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
                && Objects.equals(m.itemModel, itemModel) && m.data.equals(data);
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, itemModel, data); }
}
