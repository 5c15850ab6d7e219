// Stand-in for Bukkit's Inventory: numbered item slots with a holder and a title.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) { this.holder = holder; this.title = title; this.items = new ItemStack[size]; }

    public InventoryHolder getHolder() { return holder; }
    /**
     * Bukkit's Inventory has no getTitle; the title lives on InventoryView.
     */
    public String getTitle() { return title; }
    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.isEmpty() ? null : item; }
    public ItemStack[] getContents() { return Arrays.copyOf(items, items.length); }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size; expected " + items.length + " or less");
        Arrays.fill(items, null);
        for (int i = 0; i < contents.length; i++) setItem(i, contents[i]);
    }

    /** Slots addItem may fill. */
    protected int storageSize() { return items.length; }

    /** Tops up similar stacks, then fills empty slots; what does not fit is returned by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            // A null item throws NullPointerException here; Bukkit rejects it with
            // IllegalArgumentException.
            ItemStack item = add[i].clone();
            for (int slot = 0; slot < storageSize() && item.getAmount() > 0; slot++) {
                ItemStack here = items[slot];
                if (here == null || !here.isSimilar(item)) continue;
                int moved = Math.min(item.getAmount(), here.getMaxStackSize() - here.getAmount());
                if (moved > 0) { here.setAmount(here.getAmount() + moved); item.setAmount(item.getAmount() - moved); }
            }
            for (int slot = 0; slot < storageSize() && item.getAmount() > 0; slot++) {
                if (items[slot] != null) continue;
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(item.getAmount(), item.getMaxStackSize()));
                items[slot] = placed;
                item.setAmount(item.getAmount() - placed.getAmount());
            }
            if (item.getAmount() > 0) left.put(i, item);
        }
        return left;
    }
}
