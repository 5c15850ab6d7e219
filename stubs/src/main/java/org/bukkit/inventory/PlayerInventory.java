// Stand-in for Bukkit's PlayerInventory: 36 storage slots (0-8 the hotbar), armour 36-39, off hand 40.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory(InventoryHolder holder) { super(holder, 41, "Inventory"); }

    @Override protected int storageSize() { return 36; }
    public ItemStack[] getStorageContents() { return Arrays.copyOf(items, 36); }
    public int getHeldItemSlot() { return heldItemSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldItemSlot = slot;
    }

    private int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldItemSlot;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFF_HAND -> 40;
            case BODY -> throw new IllegalArgumentException("Players have no body slot");
        };
    }

    /** Never null: an empty slot gives air. */
    public ItemStack getItem(EquipmentSlot slot) { ItemStack item = getItem(slotOf(slot)); return item == null ? new ItemStack(Material.AIR) : item; }
    public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slotOf(slot), item); }
}
