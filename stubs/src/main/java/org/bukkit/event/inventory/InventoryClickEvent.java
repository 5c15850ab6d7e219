// Stand-in for Bukkit's InventoryClickEvent: a player clicks a slot in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }

    public Inventory getClickedInventory() {
        Inventory top = view.getTopInventory();
        int topSize = top == null ? 0 : top.getSize();
        if (rawSlot >= 0 && rawSlot < topSize) {
            return top;
        }
        Inventory bottom = view.getBottomInventory();
        int bottomSize = bottom == null ? 0 : bottom.getSize();
        if (rawSlot >= topSize && rawSlot < topSize + bottomSize) {
            return bottom;
        }
        return null;
    }
}
