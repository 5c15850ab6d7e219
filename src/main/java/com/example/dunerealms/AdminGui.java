/*
 * Gives staff a tagged blaze rod that opens a 36-slot admin chest menu, and turns left-clicks in
 * that menu into server commands, moderation screens, the ticket desk or the staff bank. The
 * constructor registers the listeners and starts a repeating task that hands the rod to dune.admin
 * holders and closes the menu for players who fail canUse. open builds the chest with a Menu
 * holder recording its owner, and hands the same slot actions to NativeMenus. click checks owner,
 * permission and slot, marks the menu claimed so it acts once, then closes the inventory and runs
 * the action on the next tick.
 */
package com.example.dunerealms;

import com.example.dunegui.NativeMenus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class AdminGui implements Listener {
    private final DuneCore plugin;
    private final NamespacedKey rodKey;
    private final ModerationGui moderation;
    /**
     * Keys are raw slot numbers of the top inventory; open places the dune.admin icons on these
     * same slots, so a command and its icon must move together.
     */
    private static final Map<Integer, String> COMMANDS = Map.of(
            10, "summon sandworm", 12, "guildnpc", 14, "givespice",
            16, "guireload", 20, "kit", 22, "npcadmin", 24, "politics status");

    AdminGui(DuneCore plugin) {
        this.plugin = plugin;
        this.rodKey = new NamespacedKey(plugin, "admin_rod");
        this.moderation = new ModerationGui(plugin);
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // First run after 1 tick, then every 100 ticks (5 seconds at 20 ticks per second); an
        // admin who drops the rod gets a new one on the next run, since giveRod stops only when a
        // rod is already present.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("dune.admin")) giveRod(player);
                else if (!canUse(player)
                        && player.getOpenInventory().getTopInventory().getHolder() instanceof Menu)
                    player.closeInventory();
            }
        }, 1L, 100L);
    }

    /**
     * The rod is recognised by the BYTE entry under the admin_rod key, not by its name, so a
     * renamed rod still works and a plain blaze rod never does.
     */
    boolean isRod(ItemStack item) {
        return item != null && item.getType() == Material.BLAZE_ROD && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(rodKey, PersistentDataType.BYTE);
    }

    void giveRod(Player player) {
        // If the rod cannot fit into a full inventory, none is added and the next timer run tries
        // again.
        for (ItemStack item : player.getInventory().getContents()) if (isRod(item)) return;
        ItemStack rod = icon(Material.BLAZE_ROD, "Imperial Administration Rod", "Right-click to open the admin menu.");
        ItemMeta meta = rod.getItemMeta();
        meta.getPersistentDataContainer().set(rodKey, PersistentDataType.BYTE, (byte) 1);
        rod.setItemMeta(meta);
        player.getInventory().addItem(rod);
    }

    static ItemStack icon(Material m, String name, String... lore) {
        ItemStack item = new ItemStack(m);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + name);
        meta.setLore(List.of(lore).stream().map(l -> ChatColor.GRAY + l).toList());
        // The comparison uses the raw name before the gold prefix is added, so renaming either of
        // these icons drops its custom item model.
        if (name.equals("Support Tickets"))
            meta.setItemModel(new NamespacedKey("dunerealms", "gui_contract"));
        else if (name.equals("Player Moderation"))
            meta.setItemModel(new NamespacedKey("dunerealms", "gui_compass"));
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void interact(PlayerInteractEvent event) {
        if (!isRod(event.getItem())) return;
        // Cancelled before the hand check so the off-hand event cannot use the rod's normal
        // behaviour either; only the main-hand event opens the menu, so one right-click opens it
        // once.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) open(event.getPlayer());
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        // Every click is cancelled while a Menu is the top inventory, including clicks in the
        // player's own inventory, so no item moves in or out.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        // claimed blocks any further click on this Menu once one has been accepted, so a double
        // click before the scheduled task runs cannot fire an action twice.
        if (!(event.getWhoClicked() instanceof Player player) || !player.getUniqueId().equals(menu.owner)
                || menu.claimed) return;
        if (!canUse(player)) {
            player.closeInventory();
            return;
        }
        // Shift, number-key and right clicks, and clicks in the bottom inventory, do nothing.
        if (event.getClickedInventory() != event.getView().getTopInventory()
                || event.getClick() != ClickType.LEFT) return;
        // For example raw slot 14 gives "givespice"; slot 31 gives null but passes the next check
        // as the Close button.
        String command = COMMANDS.get(event.getRawSlot());
        int slot = event.getRawSlot();
        // Slots 26, 28, 30 and 31 have no command but still act. Slot 31 (Close) only closes the
        // inventory.
        if (command == null && slot != 31 && slot != 26 && slot != 28 && slot != 30) return;
        // Returning here leaves claimed false, so the menu stays usable for the other slots.
        if (command != null && !player.hasPermission("dune.admin")) return;
        menu.claimed = true;
        // The close and the action run on the next tick instead of inside the click event, where
        // changing the open inventory is not supported.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Rechecked because within that tick the player may have quit, switched inventory or
            // lost every staff permission; for slot 31 no branch below matches, so it only closes.
            if (!player.isOnline() || player.getOpenInventory().getTopInventory() != menu.inventory || !canUse(player)) return;
            player.closeInventory();
            if (slot == 26) moderation.open(player);
            else if (slot == 28) moderation.tickets(player);
            else if (slot == 30) runStaffBank(player);
            else if (player.hasPermission("dune.admin") && command != null) plugin.runGuiCommand(player, command);
        });
    }

    @EventHandler
    public void drag(InventoryDragEvent event) {
        // Any drag is cancelled while a Menu is open, even one that touches only bottom-inventory
        // slots.
        if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
    }

    void open(Player player) {
        if (!canUse(player)) {
            player.sendMessage(ChatColor.RED + "Staff moderation permission required.");
            return;
        }
        Menu holder = new Menu();
        holder.owner = player.getUniqueId();
        holder.inventory = Bukkit.createInventory(holder, 36, ChatColor.GOLD + "Dune | Imperial Administration");
        // Every slot starts as a blank-named pane so unused slots show as filler; later setItem
        // calls overwrite specific slots.
        for (int slot = 0; slot < 36; slot++) holder.inventory.setItem(slot, icon(Material.BLACK_STAINED_GLASS_PANE, " "));
        if (player.hasPermission("dune.admin")) {
            holder.inventory.setItem(10, icon(Material.SNIFFER_SPAWN_EGG, "Summon Shai-Hulud", "Spawn a sandworm at your position on Arrakis."));
            holder.inventory.setItem(12, icon(Material.VILLAGER_SPAWN_EGG, "Place Vaerkring Routekeeper", "Spawn a Guild NPC at your position."));
            holder.inventory.setItem(14, icon(Material.ORANGE_DYE, "Give Test Spice", "Receive one tagged spice item."));
            holder.inventory.setItem(16, icon(Material.COMPARATOR, "Reload Menus", "Reload gui.yml from disk."));
            holder.inventory.setItem(20, icon(Material.NETHERITE_CHESTPLATE, "Receive Faction Kit", "Receive your selected faction's kit."));
            holder.inventory.setItem(22, icon(Material.WANDERING_TRADER_SPAWN_EGG, "DuneNPC Management", "Open NPC spawning and mission status controls."));
            holder.inventory.setItem(24, icon(Material.WRITABLE_BOOK, "Imperial Status", "View politics, appointments and Trust status."));
        }
        if (ModerationGui.canBan(player) || ModerationGui.canUnban(player))
            holder.inventory.setItem(26, icon(Material.SHIELD, "Player Moderation", "Review, ban and unban local player profiles."));
        holder.inventory.setItem(28, icon(Material.WRITABLE_BOOK, "Support Tickets", "Open My Tickets or your authorised staff ticket desk."));
        if (bankAvailable(player))
            holder.inventory.setItem(30,
                    icon(Material.ENDER_CHEST, "Staff Bank", "Central staff Dunemark treasury", "Current bank permissions required."));
        holder.inventory.setItem(31, icon(Material.BARRIER, "Close"));
        // The same slot-to-action mapping is passed to NativeMenus; each action rechecks its
        // permission at run time, and canUse is also handed over as a check.
        Map<Integer, Runnable> virtualActions = new HashMap<>();
        if (player.hasPermission("dune.admin"))
            COMMANDS.forEach((slotIndex, command) -> virtualActions.put(slotIndex, () -> {
                if (player.hasPermission("dune.admin") && canUse(player)) plugin.runGuiCommand(player, command);
            }));
        if (ModerationGui.canBan(player) || ModerationGui.canUnban(player))
            virtualActions.put(26, () -> {
                if (ModerationGui.canBan(player) || ModerationGui.canUnban(player)) moderation.open(player);
            });
        virtualActions.put(28, () -> {
            if (canUse(player)) moderation.tickets(player);
        });
        if (bankAvailable(player)) virtualActions.put(30, () -> runStaffBank(player));
        virtualActions.put(31, player::closeInventory);
        NativeMenus.inventory(plugin, player, "Imperial Administration", holder.inventory, virtualActions, () -> canUse(player));
    }

    /**
     * Any one of the five grants access; bank access counts only while the DuneBank plugin is
     * loaded and enabled.
     */
    static boolean canUse(Player player) {
        return player.hasPermission("dune.admin") || ModerationGui.canBan(player)
                || ModerationGui.canUnban(player) || ModerationGui.canStaffTickets(player)
                || bankAvailable(player);
    }

    /**
     * Checked on every call, so disabling DuneBank hides the Staff Bank icon on the next open and
     * makes runStaffBank do nothing.
     */
    private static boolean bankAvailable(Player player) {
        if (!player.hasPermission("dunebank.staff.view")) return false;
        Plugin bank = Bukkit.getPluginManager().getPlugin("DuneBank");
        return bank != null && bank.isEnabled();
    }

    private static void runStaffBank(Player player) {
        if (!player.isOnline() || !bankAvailable(player)) return;
        player.closeInventory();
        // performCommand returns false when the command does not succeed, which is reported to the
        // player.
        if (!player.performCommand("dunebank staff"))
            player.sendMessage(ChatColor.RED + "The staff bank is unavailable. Please try again later.");
    }

    /**
     * A fresh Menu is made for each open, so claimed starts false and owner ties clicks to the
     * player it was built for.
     */
    private static final class Menu implements InventoryHolder {
        private Inventory inventory;
        private UUID owner;
        private boolean claimed;

        @Override public Inventory getInventory() {
            return inventory;
        }
    }
}
