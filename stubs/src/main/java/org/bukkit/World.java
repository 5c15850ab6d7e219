// Stand-in for Bukkit's World: a flat block grid (stone, sand to y 68, air above) plus what was set, and its entities.
package org.bukkit;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public class World implements WorldInfo {
    public static final int SURFACE = 68;
    private final Server server;
    private final String name;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    private final Set<Long> touchedChunks = new HashSet<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<BlockPopulator> populators = new ArrayList<>();

    World(Server server, String name) { this.server = server; this.name = name; }

    @Override public String getName() { return name; }
    /**
     * Both heights are fixed here for every world, while in Bukkit they come from the world's
     * dimension.
     */
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    public Server getServer() { return server; }
    public List<BlockPopulator> getPopulators() { return populators; }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }
    private void touch(int x, int z) { touchedChunks.add(((long) (x >> 4) << 32) ^ ((z >> 4) & 0xFFFFFFFFL)); }

    /** The block data at a position: what was set there, or the flat terrain. */
    public BlockData blockData(int x, int y, int z) {
        BlockData set = blocks.get(key(x, y, z));
        if (set != null) return set;
        Material terrain = y == getMinHeight() ? Material.BEDROCK : y < 60 ? Material.STONE : y <= SURFACE ? Material.SAND : Material.AIR;
        return terrain.createBlockData();
    }

    public void setBlockData(int x, int y, int z, BlockData data) { touch(x, z); blocks.put(key(x, y, z), data); }
    public Block getBlockAt(int x, int y, int z) { touch(x, z); return new Block(this, x, y, z); }
    /**
     * A chunk counts as loaded only once a block or entity in it was reached through this class,
     * and nothing unloads it, unlike Bukkit.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return touchedChunks.contains(((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL)); }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) if (!blockData(x, y, z).getMaterial().isAir()) return y;
        return getMinHeight();
    }

    /** The host's chunk generation step: runs every populator over the chunk. */
    public void populate(int chunkX, int chunkZ, Random random) {
        for (BlockPopulator populator : populators) populator.populate(this, random, chunkX, chunkZ, new LimitedRegion(this, chunkX, chunkZ));
    }

    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }
    public List<Player> getPlayers() { return entities.values().stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList(); }
    public Entity entity(UUID id) { return entities.get(id); }

    public <T extends Entity> T spawn(Location at, Class<T> type) { return spawn(at, type, e -> {}); }

    /** Makes the entity, runs the consumer on it before it is added, then adds it. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> before) {
        T entity;
        try {
            Constructor<T> make = type.getDeclaredConstructor();
            make.setAccessible(true);
            entity = make.newInstance();
        } catch (ReflectiveOperationException e) { throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e); }
        entity.place(at.clone());
        before.accept(entity);
        add(entity);
        return entity;
    }

    /**
     * The item appears exactly at the given spot, while Bukkit moves a natural drop by a small
     * random offset.
     */
    public Item dropItemNaturally(Location at, ItemStack item) { return spawn(at, Item.class, drop -> drop.setItemStack(item)); }
    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, T data) { }

    public void add(Entity entity) {
        touch(entity.getLocation().getBlockX(), entity.getLocation().getBlockZ());
        entities.put(entity.getUniqueId(), entity);
        entity.added(this);
        server.getPluginManager().callEvent(new EntityAddToWorldEvent(entity, this));
    }

    public void remove(Entity entity) { entities.remove(entity.getUniqueId()); }
}
