/*
 * Builds the JSON array string that holds one inventory's visible items.
 */
package com.example.dunerealms;

import java.util.StringJoiner;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The JSON view of an inventory that the website reads from the inventory_view column. */
final class InventoryWebSnapshot {
    private InventoryWebSnapshot() {}

    /** One entry per non-empty slot: its slot number, material and amount. */
    static String capture(Player p) {
        ItemStack[] contents = p.getInventory().getContents();
        StringJoiner json = new StringJoiner(",", "[", "]");
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            // Null and empty stacks are skipped, so slot numbers are indices into getContents and
            // may have gaps.
            if (item != null && !item.isEmpty())
                json.add("{\"slot\":" + slot + ",\"material\":\"" + item.getType().name() + "\",\"amount\":" + item.getAmount() + "}");
        }
        return json.toString();
    }
}
