// Stand-in for Bukkit's ItemStack: a material, an amount and optional meta.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Serializable, Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    /** A copy of the meta; change it and hand it back with setItemMeta. Air has none. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new ItemMeta() : meta.clone(); }
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? null : meta.clone(); return true; }
    public boolean isSimilar(ItemStack other) { return other != null && other.type == type && Objects.equals(other.meta, meta); }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack i && isSimilar(i) && i.amount == amount; }
    @Override public int hashCode() { return Objects.hash(type, amount, meta); }
    @Override public String toString() { return amount + " x " + type; }

    /** The item as YAML writes it: type and amount. */
    public Map<String, Object> serialize() {
        // Meta is left out here, so a round trip loses name, lore and data; Bukkit writes it under
        // "meta", along with a data version.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("==", ItemStack.class.getName());
        out.put("type", type.name());
        out.put("amount", amount);
        return out;
    }

    public static ItemStack deserialize(Map<String, Object> in) {
        return new ItemStack(Material.valueOf(String.valueOf(in.get("type"))), ((Number) in.getOrDefault("amount", 1)).intValue());
    }
}
