// Stand-in for Bukkit's EntityEquipment: what a mob wears and holds.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

public class EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    /**
     * An unset slot gives null here; Bukkit returns air.
     */
    public ItemStack getItem(EquipmentSlot slot) { return items.get(slot); }
    public void setItem(EquipmentSlot slot, ItemStack item) { items.put(slot, item); }
    public void clear() { items.clear(); }
}
