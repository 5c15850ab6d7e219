/*
 * Pads a stored inventory array to a live inventory's slot count so it can be loaded.
 */
package com.example.dunerealms;

import java.util.Arrays;

import org.bukkit.inventory.ItemStack;

/** Fits a stored inventory to the slot count of the inventory it loads into. */
final class InventoryLayout {
    private InventoryLayout() {}

    /**
     * A shorter stored array is padded with empty slots at its end; any other length is returned
     * as it is, for the caller's slot-count check to refuse.
     */
    static ItemStack[] forCurrent(ItemStack[] stored, int currentLength) {
        // Example: 36 stored slots into a 41-slot inventory gives 41 entries, the last 5 null; 41
        // stored into 36 comes back unchanged.
        return stored.length < currentLength ? Arrays.copyOf(stored, currentLength) : stored;
    }
}
