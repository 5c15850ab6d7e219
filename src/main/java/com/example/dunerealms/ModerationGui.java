/*
 * Builds two 54-slot chest menus, each owned by a private Menu holder that records its viewer and
 * what each slot targets. Clicks on a Menu are always cancelled. Permitted clicks are carried out
 * one tick later by moderate or closeTicket. Both of those re-check permission first and then
 * rebuild the menu, if it is still open, so it shows the new ban or ticket state. NativeMenus
 * receives the same inventory along with slot actions and a condition for keeping it open.
 */
package com.example.dunerealms;

import com.example.dunegui.NativeMenus;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Staff menus behind the admin menu: Player Moderation (ban and unban through the server's ban
 * list) and Support Tickets (tickets.yml: a player's own tickets, or the staff desk of open ones).
 */
final class ModerationGui implements Listener {
    /**
     * Needed to register events, schedule next-tick work and log.
     */
    private final DuneCore plugin;
    /**
     * Re-read on every open and close, never cached, so menus always show the file's current
     * state.
     */
    private final File ticketsFile;

    ModerationGui(DuneCore plugin) {
        this.plugin = plugin;
        this.ticketsFile = new File(plugin.getDataFolder(), "tickets.yml");
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Banning and unbanning are separate permissions; the menu opens with either one.
     */
    static boolean canBan(Player player) { return player.hasPermission("dune.moderation.ban"); }
    static boolean canUnban(Player player) { return player.hasPermission("dune.moderation.unban"); }
    static boolean canStaffTickets(Player player) { return player.hasPermission("dune.tickets.staff"); }

    /** Every known player, banned ones shown as barriers. Left click bans, right click unbans. */
    void open(Player player) {
        if (!canBan(player) && !canUnban(player)) {
            player.sendMessage(ChatColor.RED + "Moderation permission required.");
            return;
        }
        // The Menu is the inventory's holder, so click and drag can recognise these inventories
        // and who opened them.
        Menu menu = new Menu(player.getUniqueId(), false);
        menu.inventory = Bukkit.createInventory(menu, 54, ChatColor.GOLD + "Dune | Player Moderation");
        BanList bans = Bukkit.getBanList(BanList.Type.NAME);
        Map<Integer, Runnable> actions = new HashMap<>();
        for (OfflinePlayer known : Bukkit.getOfflinePlayers()) {
            // Names that are null are skipped, and once 54 players are placed the rest are left
            // out; a slot is the count placed so far, so slots fill 0 to 53 in order.
            if (known.getName() == null || menu.targets.size() == 54) continue;
            int slot = menu.targets.size();
            // The ban state is read once, when the menu is built; the NativeMenus action toggles
            // from that state.
            boolean banned = bans.isBanned(known.getName());
            menu.inventory.setItem(slot, AdminGui.icon(banned ? Material.BARRIER : Material.PLAYER_HEAD, known.getName(),
                    banned ? "Banned" : "Not banned", "Left click: ban", "Right click: unban"));
            menu.targets.put(slot, known.getName());
            actions.put(slot, () -> moderate(player, known.getName(), !banned));
        }
        // The condition re-checks the moderation permissions for as long as NativeMenus keeps this
        // menu.
        NativeMenus.inventory(plugin, player, "Player Moderation", menu.inventory, actions, () -> canBan(player) || canUnban(player));
    }

    /** The staff desk of every open ticket for canStaffTickets, else the player's own tickets. */
    void tickets(Player player) {
        boolean desk = canStaffTickets(player);
        Menu menu = new Menu(player.getUniqueId(), true);
        menu.inventory = Bukkit.createInventory(menu, 54, ChatColor.GOLD + (desk ? "Dune | Staff Ticket Desk" : "Dune | My Tickets"));
        // A missing tickets.yml loads as an empty config, so all is null and the menu opens empty.
        YamlConfiguration data = YamlConfiguration.loadConfiguration(ticketsFile);
        ConfigurationSection all = data.getConfigurationSection("tickets");
        Map<Integer, Runnable> actions = new HashMap<>();
        if (all != null) for (String id : all.getKeys(false)) {
            String path = "tickets." + id + ".";
            boolean open = data.getBoolean(path + "open");
            // The desk shows only open tickets from everyone; otherwise a ticket is shown, open or
            // closed, only when its stored player matches the viewer's UUID string.
            if ((desk ? !open : !player.getUniqueId().toString().equals(data.getString(path + "player"))) || menu.targets.size() == 54) continue;
            int slot = menu.targets.size();
            menu.inventory.setItem(slot, AdminGui.icon(open ? Material.WRITABLE_BOOK : Material.BOOK, "#" + id + " " + data.getString(path + "name", ""),
                    data.getString(path + "text", ""), open ? "Open" : "Closed"));
            menu.targets.put(slot, id);
            // Only the desk gets actions; a player's own ticket menu is read-only.
            if (desk) actions.put(slot, () -> closeTicket(player, id));
        }
        NativeMenus.inventory(plugin, player, desk ? "Staff Ticket Desk" : "My Tickets", menu.inventory, actions, player::isOnline);
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        // Cancelled for every click, including the player's own inventory, while a Menu is on top,
        // so no item can be moved in or out.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        // Only the menu's owner acting in the top inventory goes on to an action.
        if (!(event.getWhoClicked() instanceof Player player) || !player.getUniqueId().equals(menu.owner)
                || event.getClickedInventory() != event.getView().getTopInventory()) return;
        String target = menu.targets.get(event.getRawSlot());
        ClickType click = event.getClick();
        // Ticket menus act only on left click; moderation menus act on left (ban) or right
        // (unban); shift and other clicks do nothing.
        if (target == null || (click != ClickType.LEFT && (menu.tickets || click != ClickType.RIGHT))) return;
        // Acts on the next tick, outside the click event; the permission is checked again then.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (menu.tickets) closeTicket(player, target);
            else moderate(player, target, click == ClickType.LEFT);
        });
    }

    @EventHandler
    public void drag(InventoryDragEvent event) {
        // Drags are cancelled for the same reason clicks are.
        if (event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
    }

    private void moderate(Player staff, String name, boolean ban) {
        // Checked here, not only when the menu opened, because the click runs later and
        // permissions may have changed.
        if (ban ? !canBan(staff) : !canUnban(staff)) {
            staff.sendMessage(ChatColor.RED + "You may not " + (ban ? "ban." : "unban."));
            return;
        }
        BanList bans = Bukkit.getBanList(BanList.Type.NAME);
        if (ban) {
            // The null expiry makes the ban permanent; the staff name is recorded both in the
            // reason and as the source.
            bans.addBan(name, "Banned by " + staff.getName(), (Date) null, staff.getName());
            Player online = Bukkit.getPlayerExact(name);
            // A banned player who is online is removed at once rather than on their next login.
            if (online != null) online.kickPlayer("You are banned from this server.");
        } else bans.pardon(name);
        staff.sendMessage(ChatColor.GOLD + name + (ban ? " is banned." : " is unbanned."));
        // Rebuilds the menu only if the staff member still has one of these menus open, so the
        // icons show the new state.
        if (staff.getOpenInventory().getTopInventory().getHolder() instanceof Menu) open(staff);
    }

    private void closeTicket(Player staff, String id) {
        if (!canStaffTickets(staff)) return;
        YamlConfiguration data = YamlConfiguration.loadConfiguration(ticketsFile);
        // An unknown or already closed ticket stops here, so repeated clicks neither save nor
        // message.
        if (!data.getBoolean("tickets." + id + ".open")) return;
        data.set("tickets." + id + ".open", false);
        try {
            data.save(ticketsFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Cannot save tickets: " + ex.getMessage());
            // On a failed save the player gets no confirmation and the menu is not refreshed.
            return;
        }
        staff.sendMessage(ChatColor.GOLD + "Ticket #" + id + " closed.");
        if (staff.getOpenInventory().getTopInventory().getHolder() instanceof Menu) tickets(staff);
    }

    /**
     * targets maps each slot to a player name in moderation menus and to a ticket id in ticket
     * menus; tickets selects which of the two the click handler runs.
     */
    private static final class Menu implements InventoryHolder {
        private final UUID owner;
        private final boolean tickets;
        private final Map<Integer, String> targets = new HashMap<>();
        /**
         * Set after construction, because createInventory needs this holder to exist first.
         */
        private Inventory inventory;

        private Menu(UUID owner, boolean tickets) {
            this.owner = owner;
            this.tickets = tickets;
        }

        @Override public Inventory getInventory() {
            return inventory;
        }
    }
}
