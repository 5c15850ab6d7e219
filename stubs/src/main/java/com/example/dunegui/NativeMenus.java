// Stand-in for the DuneGui library's NativeMenus: shows a plugin's chest menu to a player while they may use it.
package com.example.dunegui;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

public final class NativeMenus {
    private NativeMenus() {}

    /** The actions (slot to action) serve clients without chest menus; a Java player gets the inventory. */
    public static void inventory(Plugin plugin, Player player, String title, Inventory inventory, Map<Integer, Runnable> actions, BooleanSupplier canUse) {
        if (canUse.getAsBoolean()) player.openInventory(inventory);
    }
}
