// Stand-in for Bukkit's Player: a connected (or known) player. Messages are recorded in order; the host grants
// permissions, joins and quits players.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(null);
    private final Inventory crafting = new Inventory(null, 5, "Crafting");
    private final List<String> messages = new ArrayList<>();
    private final Set<String> permissions = new HashSet<>();
    private InventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean online, op, sneaking;
    private int level, totalExperience;
    private float exp;
    private String kickReason;

    public Player(Server server, UUID id, String name) { super(id); this.server = server; this.name = name; }

    @Override public String getName() { return name; }
    @Override public Server getServer() { return server; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    /** Host side: the player connected or left. */
    public void setOnline(boolean value) { online = value; }

    @Override public void sendMessage(String message) { messages.add(message); server.print(name, message); }
    /** Every message this player was sent, in order (host side). */
    public List<String> messages() { return messages; }

    /**
     * Ops pass every check and others only what was granted; Bukkit also applies each permission's
     * default, so a non-op has default-true permissions and an op lacks default-false ones.
     */
    @Override public boolean hasPermission(String permission) { return op || permissions.contains(permission); }
    public void setOp(boolean value) { op = value; }
    /** Host side: grants or takes one permission, as a permissions plugin would. */
    public void permit(String permission, boolean granted) { if (granted) permissions.add(permission); else permissions.remove(permission); }

    public void kickPlayer(String reason) { kickReason = reason; server.print(name, "Kicked: " + reason); server.quit(this); }
    /** The reason of the last kick, or null (host side). */
    public String kickReason() { return kickReason; }
    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    /**
     * No game mode change event is fired here, unlike Bukkit.
     */
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean value) { sneaking = value; }

    /**
     * Opening and closing fire no inventory open or close events here, unlike Bukkit.
     */
    public InventoryView openInventory(Inventory top) { openView = new InventoryView(top, inventory, this); return openView; }
    public void closeInventory() { openView = null; }
    public InventoryView getOpenInventory() { return openView != null ? openView : new InventoryView(crafting, inventory, this); }

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float progress) { exp = progress; }
    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(int total) { totalExperience = total; }

    private static int toNextLevel(int level) { return level <= 15 ? 2 * level + 7 : level <= 30 ? 5 * level - 38 : 9 * level - 158; }

    /** Adds experience points, levelling up as the game does. */
    public void giveExp(int amount) {
        totalExperience += amount;
        int points = Math.round(exp * toNextLevel(level)) + amount;
        while (points >= toNextLevel(level)) { points -= toNextLevel(level); level++; }
        exp = points / (float) toNextLevel(level);
    }

    /** Walks the block grid from the eyes along the look direction; water counts as the mode says. */
    public RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode mode) {
        // The eye stays 1.62 above the feet even while sneaking, where the game lowers it.
        Location eye = getLocation().add(0, 1.62, 0);
        Vector step = eye.getDirection();
        Block previous = null;
        // Samples the line every 0.05 blocks and treats each block as a full cube, so a ray can
        // miss a grazed corner; Bukkit traces exact block shapes.
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = getWorld().getBlockAt((int) Math.floor(eye.getX() + step.getX() * d), (int) Math.floor(eye.getY() + step.getY() * d), (int) Math.floor(eye.getZ() + step.getZ() * d));
            if (block.equals(previous)) continue;
            // Lava counts as a solid hit in every mode here, while Bukkit's NEVER mode passes
            // through all fluids.
            boolean hit = block.getType() == Material.WATER
                    ? mode == FluidCollisionMode.ALWAYS || mode == FluidCollisionMode.SOURCE_ONLY && block.getBlockData() instanceof Levelled l && l.getLevel() == 0
                    : !block.getType().isAir();
            if (hit) return new RayTraceResult(block);
            previous = block;
        }
        return null;
    }
}
