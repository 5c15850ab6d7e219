// Stand-in for Bukkit's InventoryDragEvent: a player drags an item across slots of an inventory view.
package org.bukkit.event.inventory;

import java.util.Map;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;

    /**
     * newItems is dropped here; Bukkit keeps it for getNewItems.
     */
    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        this.view = view;
    }

    public InventoryView getView() { return view; }
}
