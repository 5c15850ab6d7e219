package com.example.dunerealms;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.bukkit.BanList;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.*;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.*;
import org.junit.jupiter.api.Test;

class StaffMenuTest {
    /**
     * A left click runs a button, such as banning a listed player; a right click on a moderation
     * entry unbans. A right click on slot 24 does nothing, as the first test shows.
     */
    static final ClickType L = ClickType.LEFT, R = ClickType.RIGHT;

    /**
     * The top inventory of the player's open view. The tests treat a null holder as "no menu
     * open".
     */
    static Inventory top(Player p) { return p.getOpenInventory().getTopInventory(); }

    /**
     * Writes the title, then each non-empty slot's display name after a '|'. A check such as
     * contains("Imperial Administration|") therefore matches the title when at least one item
     * follows it.
     */
    static String shown(Player p) {
        StringBuilder s = new StringBuilder(top(p).getTitle());
        for (ItemStack i : top(p).getContents()) if (i != null) s.append('|').append(i.getItemMeta().getDisplayName());
        return s.toString();
    }

    /**
     * Returns the first slot whose display name ends with the given text, or -1 when none does.
     * Matching by suffix lets a caller pass a bare player name such as "Target".
     */
    static int slot(Player p, String name) {
        ItemStack[] all = top(p).getContents();
        for (int i = 0; i < all.length; i++) if (all[i] != null && all[i].getItemMeta().getDisplayName().endsWith(name)) return i;
        return -1;
    }

    /**
     * Dispatches the event through the plugin manager and reports whether any listener cancelled
     * it. The cast means only Cancellable events may be passed.
     */
    static boolean fire(Host h, Event e) { h.server.getPluginManager().callEvent(e); return ((Cancellable) e).isCancelled(); }

    /**
     * Clicks a slot of the player's open view, then advances one tick so that anything the plugin
     * does on the next tick has happened before the caller asserts. Returns whether the click was
     * cancelled.
     */
    static boolean click(Host h, Player p, int slot, ClickType c) {
        boolean x = fire(h, new InventoryClickEvent(p.getOpenInventory(), slot, c));
        h.server.tick(1);
        return x;
    }

    static Player staff(Host h, String name, String... perms) {
        Player p = h.join(name);
        for (String s : perms) p.permit(s, true);
        return p;
    }

    /**
     * Returns the items in the player's inventory that the plugin's adminGui recognises as the
     * staff rod.
     */
    static List<ItemStack> rods(Host h, Player p) { return Arrays.stream(p.getInventory().getContents()).filter(h.plugin.adminGui::isRod).toList(); }

    /**
     * Opens the menu with /dune admin and, for a slot above 0, left-clicks that slot to run a
     * button or open a submenu. 0 means "open only", so slot 0 itself can't be clicked through
     * this helper.
     */
    static void menu(Host h, Player p, int slot) {
        p.performCommand("dune admin");
        if (slot > 0) click(h, p, slot, L);
    }

    static long count(Player p, String text) { return p.messages().stream().filter(m -> m.contains(text)).count(); }

    @Test void rodOpensMenuAndButtonsRunCommands() throws Exception {
        try (Host h = new Host()) {
            Player a = h.join("Admin"), b = staff(h, "Warden", "dune.admin"), c = h.join("Plain");
            a.setOp(true);
            // Waits 201 ticks before counting rods. By then op and dune.admin holders are expected
            // to hold exactly one rod each, and a plain player none.
            h.server.tick(201);
            ItemStack rod = rods(h, a).get(0);
            assertEquals(List.of(1, 1, 0), List.of(rods(h, a).size(), rods(h, b).size(), rods(h, c).size()));
            // Using the rod from the off hand is cancelled but opens nothing; only the main-hand
            // use opens the menu.
            assertTrue(fire(h, new PlayerInteractEvent(a, Action.RIGHT_CLICK_AIR, rod, null, null, EquipmentSlot.OFF_HAND)));
            assertNull(top(a).getHolder());
            fire(h, new PlayerInteractEvent(a, Action.RIGHT_CLICK_AIR, rod, null, null, EquipmentSlot.HAND));
            String menu = shown(a);
            // Staff Bank is absent because no DuneBank plugin is registered in this Host (see
            // staffBankButtonOnlyWithDuneBank).
            assertTrue(menu.contains("Imperial Administration|") && menu.contains("Imperial Status") && !menu.contains("Staff Bank"));
            // Both clicks are cancelled, so nothing can be taken out of the menu.
            assertTrue(click(h, a, 24, R) && click(h, a, 40, L));
            // Warden views the very same Inventory object as Admin. Warden's click is cancelled,
            // but it neither sends Admin the status nor closes Admin's menu.
            b.openInventory(top(a));
            assertTrue(click(h, b, 24, L));
            assertTrue(count(a, "Vaerkring Trust:") == 0 && top(a).getHolder() != null);
            // Admin's own left click on 24 sends the Vaerkring Trust status exactly once and
            // closes the menu.
            click(h, a, 24, L);
            assertEquals(1, count(a, "Vaerkring Trust:"));
            assertNull(top(a).getHolder());
            // The button reached through slot 12 answers with a line naming /dune water|politics.
            menu(h, a, 12);
            assertTrue(h.last(a).contains("/dune water|politics"));
        }
    }

    @Test void anyStaffOpensMenuUntilLastPermissionGoes() throws Exception {
        try (Host h = new Host()) {
            Player t = staff(h, "Clerk", "dune.tickets.staff"), n = h.join("Nobody");
            // A player with none of the staff permissions is refused, and no inventory opens.
            menu(h, n, 0);
            assertTrue(h.last(n).contains("permission required") && top(n).getHolder() == null);
            menu(h, t, 0);
            String menu = shown(t);
            // dune.tickets.staff alone is enough to open the menu, but only buttons matching the
            // held permissions appear.
            assertTrue(menu.contains("Support Tickets") && !menu.contains("Imperial Status") && !menu.contains("Player Moderation"));
            // Dragging an item into slot 40 is cancelled, just as clicks are.
            assertTrue(fire(h, new InventoryDragEvent(t.getOpenInventory(), Map.of(40, new ItemStack(Material.STONE)))));
            // For this viewer, clicking slot 24 leaves the menu open.
            click(h, t, 24, L);
            assertNotNull(top(t).getHolder());
            // Once the last staff permission is revoked, the open menu closes within 100 ticks
            // without any click. The permission is therefore checked again while the menu is open.
            t.permit("dune.tickets.staff", false);
            h.server.tick(100);
            assertNull(top(t).getHolder());
        }
    }

    @Test void staffBankButtonOnlyWithDuneBank() throws Exception {
        try (Host h = new Host()) {
            Player o = h.join("Op"), v = staff(h, "Banker", "dunebank.staff.view"), w = staff(h, "Clerk", "dune.tickets.staff");
            o.setOp(true);
            // Without a DuneBank plugin, the op's menu lacks Staff Bank, and dunebank.staff.view
            // on its own opens no menu at all.
            menu(h, o, 0);
            menu(h, v, 0);
            assertTrue(!shown(o).contains("Staff Bank") && top(v).getHolder() == null);
            List<String> calls = new ArrayList<>();
            // Registers a DuneBank plugin that owns a dunebank command. Its executor records the
            // sender's name and the arguments, so the test sees exactly what the button ran.
            h.server.addCommand("dunebank", h.server.addPlugin("DuneBank")).setExecutor((s, c, l, a) -> calls.add(s.getName() + " " + String.join(" ", a)));
            // With the plugin present, the view-permission holder now gets a menu with Staff Bank,
            // while the ticket-only staff member still does not.
            menu(h, v, 0);
            menu(h, w, 0);
            assertTrue(shown(v).contains("Staff Bank") && !shown(w).contains("Staff Bank"));
            // Slot 30 runs /dunebank staff as the clicking player and closes the menu.
            click(h, v, 30, L);
            assertEquals(List.of("Banker staff"), calls);
            assertNull(top(v).getHolder());
        }
    }

    @Test void moderationBansAndUnbansByPermission() throws Exception {
        try (Host h = new Host()) {
            Player s = h.join("Sheriff"), t = h.join("Target"), ban = staff(h, "Banner", "dune.moderation.ban"), un = staff(h, "Pardon", "dune.moderation.unban");
            s.setOp(true);
            // Gone joins and quits, so the moderation list is expected to include players who are
            // known but offline.
            h.server.quit(h.join("Gone"));
            BanList bans = h.server.getBanList(BanList.Type.NAME);
            // Each moderator opens the moderation list through slot 26.
            for (Player p : List.of(s, ban, un)) menu(h, p, 26);
            assertTrue(shown(s).contains("Gone"));
            // A left click bans: the name goes on the NAME ban list, the online target is kicked
            // with a reason, and the clicker is told.
            click(h, s, slot(s, "Target"), L);
            assertTrue(bans.isBanned("Target") && !t.isOnline() && t.kickReason() != null && h.last(s).contains("Target is banned."));
            // In the clicker's open list, a banned player's entry turns into a barrier item.
            assertEquals(Material.BARRIER, top(s).getItem(slot(s, "Target")).getType());
            // A banned name does not stay online after joining.
            assertFalse(h.join("Target").isOnline());
            // Pardon holds only the unban permission and Banner only the ban permission. Pardon's
            // left click and Banner's right click are refused with a message, while Banner's left
            // click on Gone succeeds.
            click(h, un, slot(un, "Gone"), L);
            click(h, ban, slot(ban, "Gone"), L);
            click(h, ban, slot(ban, "Target"), R);
            assertTrue(h.last(un).contains("may not ban") && h.last(ban).contains("may not unban"));
            assertTrue(bans.isBanned("Gone") && bans.isBanned("Target"));
            // A right click by an unban holder pardons Target, after which Target can join again.
            click(h, un, slot(un, "Target"), R);
            assertFalse(bans.isBanned("Target"));
            assertTrue(h.join("Target").isOnline());
        }
    }

    @Test void ticketsShowOwnOrStaffDesk() throws Exception {
        try (Host h = new Host()) {
            // Asker holds a moderation permission but not dune.tickets.staff, so Asker gets their
            // own ticket list; Clerk gets the staff desk.
            Player p = staff(h, "Asker", "dune.moderation.ban"), d = staff(h, "Clerk", "dune.tickets.staff"), o = h.join("Other");
            YamlConfiguration y = new YamlConfiguration();
            // Tickets 1 and 3 belong to Asker and ticket 2 to Other. i < 2 leaves tickets 1 and 2
            // open and ticket 3 closed.
            Player[] owners = {p, o, p};
            for (int i = 0; i < 3; i++) {
                String k = "tickets." + (i + 1) + ".";
                y.set(k + "player", owners[i].getUniqueId().toString());
                y.set(k + "name", owners[i].getName());
                y.set(k + "open", i < 2);
            }
            // The file is written before any menu opens, and the menus then show its tickets, so
            // tickets.yml is read when a menu opens.
            java.io.File f = h.data("tickets.yml");
            y.save(f);
            for (Player x : List.of(p, d)) menu(h, x, 28);
            String mine = shown(p), desk = shown(d);
            // The owner's list keeps the closed ticket #3, while the desk shows only open tickets,
            // from every player.
            assertTrue(mine.contains("My Tickets") && mine.contains("#1 Asker") && mine.contains("#3 Asker") && !mine.contains("#2"));
            assertTrue(desk.contains("Staff Ticket Desk") && desk.contains("#1 Asker") && desk.contains("#2 Other") && !desk.contains("#3"));
            // Slot 0 holds ticket #1 in both views. The owner's click leaves it open; the staff
            // click closes it, saves the file, reports it and drops it from the desk.
            click(h, p, 0, L);
            assertTrue(YamlConfiguration.loadConfiguration(f).getBoolean("tickets.1.open"));
            click(h, d, 0, L);
            assertFalse(YamlConfiguration.loadConfiguration(f).getBoolean("tickets.1.open"));
            assertTrue(h.last(d).contains("Ticket #1 closed."));
            assertFalse(shown(d).contains("#1"));
        }
    }
}
