// Stand-in for Bukkit's InventoryHolder: what owns an inventory (plugins use it to mark their menus).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
