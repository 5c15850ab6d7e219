/*
 * Keeps Arrakis water finite by cancelling vanilla ways of moving, spreading or freezing it, and
 * lets only tagged custom items move single source blocks. Before such a move, agriculture fires a
 * synthetic bucket or cauldron event so other listeners and a WorldGuard build check can veto it.
 * While that event runs, the block sits in permittedSponge or permittedCauldron so this class's
 * own handlers let it through. The nested populator carves sietches during generation. command
 * sells tagged water buckets through Vault, and onCollect may issue bounties and spawn husks when
 * an unauthorized faction collects water.
 */
package com.example.dunerealms;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Husk;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.RayTraceResult;

/**
 * Finite water rules for the Arrakis worlds. Water flow, ice and snow forming,
 * sponge absorption, dispenser use and ordinary bucket use are cancelled there;
 * water sources are moved through a Farmer's Bucket or a DuneSponge instead.
 */
public final class ArrakisWater implements Listener {
    /**
     * Supplies the logger, config, spice price, player faction, smuggling reports and the shared
     * database used below.
     */
    private final DuneCore plugin;
    /**
     * Items carrying a BYTE under this key are what tagged counts and command's sell removes.
     */
    private final NamespacedKey waterKey;
    /**
     * Career choices live only in memory. sell never reads this map; it decides smuggling from the
     * player's faction instead.
     */
    private final Map<UUID, String> careers = new HashMap<>();
    private final Economy economy;
    private final Politics politics;
    /**
     * Holds a block only while changeCauldron's own event is being called, so onCauldron does not
     * cancel it.
     */
    private final Set<Block> permittedCauldron = new HashSet<>();
    /**
     * Blocks whose bucket events this class fires for a DuneSponge. onFill and onPlace
     * skip them, so protection plugins can still veto the event without this class cancelling its
     * own event.
     */
    private final Set<Block> permittedSponge = new HashSet<>();
    /**
     * The string stored under this key is the custom item id that id compares against.
     */
    private static final NamespacedKey EI = new NamespacedKey("executableitems", "ei-id");

    ArrakisWater(DuneCore plugin, Economy economy, Politics politics) {
        this.plugin = plugin;
        this.economy = economy;
        this.politics = politics;
        this.waterKey = new NamespacedKey("dunerealms", "finite_arrakis_water");
    }

    /**
     * Matches either world name, ignoring case; every handler returns early outside these two
     * worlds.
     */
    private boolean arrakis(World w) {
        return w.getName().equalsIgnoreCase("arrakis") || w.getName().equalsIgnoreCase("arrakduin");
    }

    /**
     * On the world named arrakis only, about one chunk in 90 gets a flooded shaft with a hollow
     * sandstone hut above it, a ladder column and a banner on the roof.
     */
    public static final class SietchPopulator extends BlockPopulator {
        @Override public void populate(WorldInfo world, Random random, int cx, int cz, LimitedRegion region) {
            if (!world.getName().equalsIgnoreCase("arrakis") || random.nextInt(90) != 0) return;
            // Offsets 4 to 11 inside the chunk keep the ±4 footprint within it: with offset 4 the
            // loop reaches 0, and with 11 it reaches 15.
            int x = cx * 16 + 4 + random.nextInt(8), z = cz * 16 + 4 + random.nextInt(8);
            int y = region.getHighestBlockYAt(x, z);
            // Needs surface height at least 65, 12 blocks of headroom below the build limit, and
            // 12 blocks of depth above the world floor.
            if (y < 65 || y > world.getMaxHeight() - 12 || y - 12 < world.getMinHeight()) return;
            // Cells that fall in neither the shaft nor the hut, such as dy -4 to -1 or the outer
            // ring at ±4, keep their generated blocks; cells outside the region are skipped.
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) for (int dy = -10; dy <= 3; dy++) {
                int bx = x + dx, bz = z + dz, by = y + dy;
                if (!region.isInRegion(bx, by, bz)) continue;
                // The shaft is a 7x7 pocket from dy -9 to -5. Its two lowest layers, dy -9 and -8,
                // become water and the three above become air. Outside the shaft, layers dy 0 to 3
                // form the hut: sandstone on the ring where |dx| or |dz| is 3 and on the dy 3
                // roof, air inside.
                boolean shaft = dy >= -9 && dy <= -5 && Math.abs(dx) <= 3 && Math.abs(dz) <= 3;
                if (shaft) region.setType(bx, by, bz, dy <= -8 ? Material.WATER : Material.AIR);
                else if (dy >= 0 && dy <= 3 && Math.abs(dx) <= 3 && Math.abs(dz) <= 3)
                    region.setType(bx, by, bz, Math.abs(dx) == 3 || Math.abs(dz) == 3 || dy == 3 ? Material.SANDSTONE : Material.AIR);
            }
            // Cuts an air column from the shaft top up into the hut, dy -7 to 2, through the
            // untouched layers, with a ladder column beside it at x+1. The roof at dy 3 is left
            // intact.
            for (int dy = -7; dy <= 2; dy++) {
                if (region.isInRegion(x, y + dy, z)) region.setType(x, y + dy, z, Material.AIR);
                if (region.isInRegion(x + 1, y + dy, z)) region.setType(x + 1, y + dy, z, Material.LADDER);
            }
            // The banner sits just above the sandstone roof at dy 3.
            if (region.isInRegion(x, y + 4, z)) region.setType(x, y + 4, z, Material.ORANGE_BANNER);
        }
    }

    /**
     * Returns false for null items and for items without meta.
     */
    private boolean tagged(ItemStack i) {
        return i != null && i.hasItemMeta() && i.getItemMeta().getPersistentDataContainer().has(waterKey, PersistentDataType.BYTE);
    }

    /**
     * Stops plain empty buckets from taking water from a water block or a water cauldron,
     * whichever of the two event blocks shows it. A DuneSponge's own synthetic event is let
     * through so that protection plugins alone decide it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFill(PlayerBucketFillEvent e) {
        if (!arrakis(e.getBlockClicked().getWorld())) return;
        if (permittedSponge.contains(e.getBlock())) return;
        if (e.getBucket() != Material.BUCKET) return;
        if (e.getBlock().getType() == Material.WATER || e.getBlockClicked().getType() == Material.WATER
                || e.getBlock().getType() == Material.WATER_CAULDRON || e.getBlockClicked().getType() == Material.WATER_CAULDRON) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(ChatColor.RED + "Use a DuneSponge to move an Arrakis water source.");
        }
    }

    /**
     * Runs even for already cancelled events and cancels any spread from a water block, so a
     * placed source stays one block.
     */
    @EventHandler public void onFlow(BlockFromToEvent e) {
        if (arrakis(e.getBlock().getWorld()) && e.getBlock().getType() == Material.WATER) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSponge(SpongeAbsorbEvent e) {
        if (arrakis(e.getBlock().getWorld())) e.setCancelled(true);
    }

    /**
     * Dispensers may never empty a water bucket here. They also may not fill a bucket or bottle
     * from the block they face when that block is water of any level. Droppers are not affected.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void dispense(BlockDispenseEvent event) {
        if (!arrakis(event.getBlock().getWorld()) || event.getBlock().getType() != Material.DISPENSER) return;
        // The facing comes from Directional block data; without it the event is left alone.
        if (!(event.getBlock().getBlockData() instanceof Directional direction)) return;
        Material item = event.getItem().getType();
        Material target = event.getBlock().getRelative(direction.getFacing()).getType();
        if (item == Material.WATER_BUCKET || ((item == Material.BUCKET || item == Material.GLASS_BOTTLE) && target == Material.WATER)) {
            event.setCancelled(true);
        }
    }

    /**
     * Water buckets may be emptied only as a Farmer's Bucket into an air block. Replacing the
     * result with air uses up that bucket instead of giving back an empty one. Every other water
     * bucket placement is cancelled, except the DuneSponge's own synthetic event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(PlayerBucketEmptyEvent e) {
        if (!arrakis(e.getBlock().getWorld())) return;
        if (e.getBucket() == Material.WATER_BUCKET && !permittedSponge.contains(e.getBlock())) {
            ItemStack item = e.getPlayer().getInventory().getItem(e.getHand());
            // Requiring air means clicks that would waterlog or replace a block are cancelled even
            // with a Farmer's Bucket.
            if (id(item, "farmers_bucket", Material.WATER_BUCKET) && e.getBlock().getType().isAir()) {
                e.setItemStack(new ItemStack(Material.AIR));
                return;
            }
            e.setCancelled(true);
            e.getPlayer().sendMessage(ChatColor.RED + "Only a Farmer’s Bucket or filled DuneSponge can place water on Arrakis.");
        }
    }

    /**
     * Cancels ice and snow forming, so water sources are not frozen away.
     */
    @EventHandler public void onIce(BlockFormEvent e) {
        if (arrakis(e.getBlock().getWorld()) && (e.getNewState().getType() == Material.ICE || e.getNewState().getType() == Material.SNOW)) e.setCancelled(true);
    }

    /**
     * For cauldrons that hold or would hold water, only bottle filling and emptying are allowed.
     * Bucket use and any other reason is cancelled unless the block is inside changeCauldron's own
     * call.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCauldron(CauldronLevelChangeEvent e) {
        if (!arrakis(e.getBlock().getWorld())) return;
        if (permittedCauldron.contains(e.getBlock())) return;
        if (e.getNewState().getType() != Material.WATER_CAULDRON && e.getBlock().getType() != Material.WATER_CAULDRON) return;
        if (e.getReason() != CauldronLevelChangeEvent.ChangeReason.BOTTLE_EMPTY
                && e.getReason() != CauldronLevelChangeEvent.ChangeReason.BOTTLE_FILL) e.setCancelled(true);
    }

    /**
     * Requires both the exact material and the stored id. Items without an id give null, and
     * id.equals(null) is false.
     */
    private static boolean id(ItemStack item, String id, Material type) {
        return item != null && item.getType() == type && item.hasItemMeta()
                && id.equals(item.getItemMeta().getPersistentDataContainer().get(EI, PersistentDataType.STRING));
    }

    /**
     * Only level 0 water counts as a source; flowing water has a higher level.
     */
    private static boolean source(Block block) {
        return block.getType() == Material.WATER && block.getBlockData() instanceof Levelled l && l.getLevel() == 0;
    }

    /**
     * DuneSponges can never be placed as blocks here, which leaves their right-click to
     * agriculture.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void placed(BlockPlaceEvent event) {
        if (arrakis(event.getBlock().getWorld()) && (id(event.getItemInHand(), "dunesponge", Material.SPONGE)
                || id(event.getItemInHand(), "dunesponge_filled", Material.WET_SPONGE))) event.setCancelled(true);
    }

    /**
     * Builds the new state, for example level 2 plus one vial gives a level-3 water cauldron, and
     * level 0 gives an empty cauldron. The state is then passed through a
     * CauldronLevelChangeEvent. It applies event.getNewState() so listener edits take effect,
     * forcing the type change without physics. It returns false when the event is cancelled or the
     * update fails. The finally block clears permittedCauldron even if a listener throws.
     */
    private boolean changeCauldron(Block block, Player player, int level, CauldronLevelChangeEvent.ChangeReason reason) {
        BlockState state = block.getState();
        state.setType(level == 0 ? Material.CAULDRON : Material.WATER_CAULDRON);
        if (level > 0) {
            Levelled data = (Levelled) state.getBlockData();
            data.setLevel(level);
            state.setBlockData(data);
        }
        CauldronLevelChangeEvent event = new CauldronLevelChangeEvent(block, player, reason, state);
        permittedCauldron.add(block);
        try {
            Bukkit.getPluginManager().callEvent(event);
            return !event.isCancelled() && event.getNewState().update(true, false);
        } finally {
            permittedCauldron.remove(block);
        }
    }

    /**
     * Reaches the SCore item API through its own class loader and builds one item of the given id.
     * A disabled plugin or an unknown id throws ReflectiveOperationException, which agriculture
     * catches.
     */
    private static ItemStack build(String id) throws ReflectiveOperationException {
        Plugin score = Bukkit.getPluginManager().getPlugin("SCore");
        if (score == null || !score.isEnabled()) throw new ReflectiveOperationException("SCore unavailable");
        ClassLoader loader = score.getClass().getClassLoader();
        Object manager = loader.loadClass("com.ssomar.score.api.executableitems.ExecutableItemsAPI")
                .getMethod("getExecutableItemsManager").invoke(null);
        Class<?> api = loader.loadClass("com.ssomar.score.api.executableitems.config.ExecutableItemsManagerInterface");
        Optional<?> definition = (Optional<?>) api.getMethod("getExecutableItem", String.class).invoke(manager, id);
        if (definition.isEmpty()) throw new ReflectiveOperationException("Missing item " + id);
        return (ItemStack) loader.loadClass("com.ssomar.score.api.executableitems.config.ExecutableItemInterface")
                .getMethod("buildItem", int.class, Optional.class, Optional.class).invoke(definition.get(), 1, Optional.empty(), Optional.empty());
    }

    /**
     * A single held item is simply replaced by output, and a null output empties the slot. From a
     * larger stack one item is removed and output goes into the inventory. For example, three
     * vials leave two in hand and a glass bottle elsewhere, and what does not fit is dropped at
     * the player's feet.
     */
    private static void exchange(Player player, EquipmentSlot hand, ItemStack input, ItemStack output) {
        if (input.getAmount() == 1) {
            player.getInventory().setItem(hand, output);
            return;
        }
        input.setAmount(input.getAmount() - 1);
        player.getInventory().setItem(hand, input);
        if (output != null && !output.isEmpty()) {
            for (ItemStack remain : player.getInventory().addItem(output).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), remain);
            }
        }
    }

    /** Handles water vials on cauldrons, bottles and buckets near water, and DuneSponge pickup and placement. */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void agriculture(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // Skips physical actions, which have no hand, and left clicks.
        if (!arrakis(player.getWorld()) || event.getHand() == null || !event.getAction().isRightClick()) return;
        // Because this handler also receives cancelled events, it honours earlier listeners that
        // denied use of the clicked block.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.useInteractedBlock() == Event.Result.DENY) return;
        ItemStack held = player.getInventory().getItem(event.getHand());
        Block clicked = event.getClickedBlock();
        if (held == null || held.isEmpty()) return;
        try {
            if (clicked != null && (clicked.getType() == Material.CAULDRON || clicked.getType() == Material.WATER_CAULDRON)) {
                // An empty cauldron has no Levelled data and counts as 0; a water cauldron is 1 to
                // 3.
                int level = clicked.getBlockData() instanceof Levelled data ? data.getLevel() : 0;
                if (id(held, "jerboa_water_vial", Material.POTION)) {
                    event.setCancelled(true);
                    // A full cauldron takes no more; the event stays cancelled so the vial is
                    // kept.
                    if (level == 3) return;
                    if (!canBuild(player, clicked)) return;
                    if (!changeCauldron(clicked, player, level + 1, CauldronLevelChangeEvent.ChangeReason.BOTTLE_EMPTY)) return;
                    exchange(player, event.getHand(), held, new ItemStack(Material.GLASS_BOTTLE));
                    return;
                }
                // Buckets on cauldrons are blocked outright, whether full or empty.
                if (held.getType() == Material.BUCKET || held.getType() == Material.WATER_BUCKET) {
                    event.setCancelled(true);
                    return;
                }
            }
            // Bottles cannot be filled from a source block within 5 blocks; flowing water is
            // ignored by this ray trace.
            if (held.getType() == Material.GLASS_BOTTLE) {
                RayTraceResult ray = player.rayTraceBlocks(5.0, FluidCollisionMode.SOURCE_ONLY);
                if (ray != null && ray.getHitBlock() != null && source(ray.getHitBlock())) {
                    event.setCancelled(true);
                    return;
                }
            }
            if (id(held, "dunesponge", Material.SPONGE)) {
                event.setCancelled(true);
                // SOURCE_ONLY lets the ray stop at source water instead of passing through it.
                RayTraceResult ray = player.rayTraceBlocks(5.0, FluidCollisionMode.SOURCE_ONLY);
                Block water = ray == null ? null : ray.getHitBlock();
                if (water == null || !source(water) || !canBuild(player, water)) return;
                // The filled sponge is built before anything changes, so a failure lands in the
                // catch with the water untouched.
                ItemStack result = build("dunesponge_filled");
                PlayerBucketFillEvent permission = new PlayerBucketFillEvent(player, water, water,
                        BlockFace.UP, Material.BUCKET, result, event.getHand());
                // While the block is marked, onFill skips the event. onCollect still sees it at
                // MONITOR, so a sponge pickup can also trigger smuggler retaliation.
                permittedSponge.add(water);
                try {
                    Bukkit.getPluginManager().callEvent(permission);
                } finally {
                    permittedSponge.remove(water);
                }
                // Checks the block again because a listener may have changed it during the event.
                if (permission.isCancelled() || !source(water)) return;
                // Removing the block without physics avoids neighbour updates.
                water.setType(Material.AIR, false);
                exchange(player, event.getHand(), held, result);
                return;
            }
            // A filled sponge needs a clicked block to place against; clicks on air do nothing.
            if (!id(held, "dunesponge_filled", Material.WET_SPONGE) || clicked == null) return;
            event.setCancelled(true);
            Block target = clicked.getRelative(event.getBlockFace());
            if (!target.getType().isAir() || !canBuild(player, target)) return;
            // The empty result item mirrors onPlace, where a spent Farmer's Bucket also leaves
            // nothing behind.
            PlayerBucketEmptyEvent permission = new PlayerBucketEmptyEvent(player, target, clicked,
                    event.getBlockFace(), Material.WATER_BUCKET, new ItemStack(Material.AIR), event.getHand());
            permittedSponge.add(target);
            try {
                Bukkit.getPluginManager().callEvent(permission);
            } finally {
                permittedSponge.remove(target);
            }
            // The target must still be air after the listeners ran.
            if (permission.isCancelled() || !target.getType().isAir()) return;
            // The new source cannot spread, because onFlow cancels flow from water here.
            target.setType(Material.WATER, false);
            // A null output consumes the filled sponge.
            exchange(player, event.getHand(), held, null);
        } catch (ReflectiveOperationException failure) {
            // Only the exception's class name is logged, and the click stays cancelled.
            plugin.getLogger().warning("Agriculture item unavailable: " + failure.getClass().getSimpleName());
        }
    }

    /**
     * Without an enabled WorldGuard every build is allowed. It then searches the region query for
     * a three-parameter testBuild taking the location, the wrapped player and a flag array, and
     * calls it with an empty array of the array's component type. Any reflective or runtime
     * failure denies the build.
     */
    private boolean canBuild(Player player, Block block) {
        Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (wg == null || !wg.isEnabled()) return true;
        try {
            ClassLoader loader = wg.getClass().getClassLoader();
            Class<?> adapter = loader.loadClass("com.sk89q.worldedit.bukkit.BukkitAdapter");
            Object location = adapter.getMethod("adapt", Location.class).invoke(null, block.getLocation());
            Object local = wg.getClass().getMethod("wrapPlayer", Player.class).invoke(wg, player);
            Object instance = loader.loadClass("com.sk89q.worldguard.WorldGuard").getMethod("getInstance").invoke(null);
            Object platform = instance.getClass().getMethod("getPlatform").invoke(instance);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = container.getClass().getMethod("createQuery").invoke(container);
            for (Method method : query.getClass().getMethods()) {
                if (method.getName().equals("testBuild") && method.getParameterCount() == 3
                        && method.getParameterTypes()[0].isInstance(location)
                        && method.getParameterTypes()[1].isInstance(local)
                        && method.getParameterTypes()[2].isArray()) {
                    return (boolean) method.invoke(query, location, local,
                            Array.newInstance(method.getParameterTypes()[2].getComponentType(), 0));
                }
            }
            // No matching testBuild method means the build is denied.
            return false;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            plugin.getLogger().warning("Agriculture protection query unavailable: " + failure.getClass().getSimpleName());
            return false;
        }
    }

    public void command(Player p, String[] args) {
        // args[1] holds the subcommand, so fewer than two arguments only prints usage.
        if (args.length < 2) {
            p.sendMessage(ChatColor.AQUA + "/dune water guild|smuggler|sell|status");
            return;
        }
        String mode = args[1].toLowerCase(Locale.ROOT);
        if (mode.equals("guild") || mode.equals("smuggler")) {
            careers.put(p.getUniqueId(), mode);
            p.sendMessage(ChatColor.GREEN + "Water career selected: " + mode);
            return;
        }
        if (mode.equals("status")) {
            // Players who never chose a career are reported as guild.
            p.sendMessage("Water career: " + careers.getOrDefault(p.getUniqueId(), "guild") + ". Water is worth half of spice; smuggling pays +45% with local retaliation risk.");
            return;
        }
        if (!mode.equals("sell")) { p.sendMessage("/dune water guild|smuggler|sell|status"); return; }

        int count = 0;
        // Only storage slots are counted, so tagged items in armour or the off-hand slot are
        // neither sold nor removed.
        for (ItemStack item : p.getInventory().getStorageContents()) if (tagged(item)) count += item.getAmount();
        if (count == 0) { p.sendMessage(ChatColor.RED + "You have no collected Arrakis water buckets."); return; }

        int spice = plugin.spiceSellPrice();
        // Water is worth half the spice price, but at least 1. For example, a price of 7 gives 3,
        // and a price of 1 gives 1.
        int base = Math.max(1, spice / 2);
        boolean smuggler = !politics.isAuthorizedWater(plugin.factionOf(p));
        // For example, 4 buckets at base 3 pay 12 for an authorized faction, while a smuggler gets
        // 4 × 3 × 1.45 = 17.4, rounded to 17.
        int gross = (int) Math.round(count * base * (smuggler ? 1.45 : 1.0));
        // The report uses the gross amount, before the levy is taken.
        if (smuggler) plugin.reportSmuggling(p, "WATER", gross);
        int levy = politics.levy(p.getUniqueId(), gross);

        // getItem(i) uses the same slot numbers as getStorageContents, so this clears exactly the
        // slots that were counted.
        for (int i = 0; i < p.getInventory().getStorageContents().length; i++) {
            ItemStack item = p.getInventory().getItem(i);
            if (tagged(item)) p.getInventory().setItem(i, null);
        }
        // The player receives the gross amount minus the Trust levy.
        economy.depositPlayer(p, gross - levy);
        p.sendMessage(ChatColor.GOLD + "Sold " + count + " water buckets for " + (gross - levy) + " Solaris (Trust levy " + levy + ").");
    }

    /**
     * Runs after every other listener and only for fills that went through, from unauthorized
     * factions clicking water. The chance comes from config and defaults to 0.30.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCollect(PlayerBucketFillEvent e) {
        Player p = e.getPlayer();
        if (!arrakis(p.getWorld())) return;
        if (politics.isAuthorizedWater(plugin.factionOf(p))) return;
        if (e.getBlockClicked().getType() != Material.WATER) return;
        if (Math.random() < plugin.getConfig().getDouble("arrakis-water.smuggler-retaliation-chance", 0.30)) {
            int spice = plugin.spiceSellPrice();
            // The bounty equals one smuggled bucket's price. For example, a spice price of 10
            // gives 5 × 1.45 = 7.25, rounded to 7.
            int profit = (int) Math.round(Math.max(1, spice / 2) * 1.45);
            String world = p.getWorld().getName();
            try {
                // Without a shared database only a notice is sent, and the broadcast and husks
                // below still follow. A failed bounty write returns before them.
                if (plugin.sharedDatabase() != null) {
                    BountyJobs.issue(plugin.sharedDatabase(), p.getUniqueId(), world, profit);
                } else {
                    p.sendMessage(ChatColor.RED + "Bounty tracking requires shared database.");
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("Could not issue bounty: " + ex.getMessage());
                return;
            }
            // The alert goes to every player in the world, including the smuggler.
            for (Player local : p.getWorld().getPlayers()) {
                local.sendMessage(ChatColor.RED + "WATER SMUGGLER ACTIVE: " + p.getName() + "! Bounty: " + profit + " Solaris. Hunt them down!");
            }
            // Two husks spawn within 4 blocks on x and z at the player's height; a failed spawn is
            // skipped silently.
            for (int i = 0; i < 2; i++) {
                Location at = p.getLocation().clone().add((Math.random() - 0.5) * 8, 0, (Math.random() - 0.5) * 8);
                try {
                    Husk hostile = p.getWorld().spawn(at, Husk.class);
                    hostile.setCustomName(ChatColor.RED + "Angry Local");
                    hostile.setTarget(p);
                } catch (Exception ignored) {}
            }
        }
    }
}
