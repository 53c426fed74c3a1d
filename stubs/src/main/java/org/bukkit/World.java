// Stand-in for Paper's org.bukkit.World: blocks by coordinates, 16x16 chunks (those round spawn loaded),
// and the entities in it. No physics beyond hanging entities breaking when their block goes.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import io.papermc.paper.event.player.PlayerTrackEntityEvent;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.inventory.ItemStack;

public final class World {
    private static final int LOADED_CHUNK_RADIUS = 2;

    private final Server server;
    private final Map<BlockPosition, Material> blocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, Chunk> chunks = new LinkedHashMap<>();

    World(Server server) {
        this.server = server;
        for (int x = -LOADED_CHUNK_RADIUS; x <= LOADED_CHUNK_RADIUS; x++) {
            for (int z = -LOADED_CHUNK_RADIUS; z <= LOADED_CHUNK_RADIUS; z++) {
                chunks.put(chunkKey(x, z), new Chunk(this, x, z));
            }
        }
    }

    /**
     * This always gives minecraft:overworld, where Paper gives each world its own key.
     */
    public NamespacedKey getKey() {
        return new NamespacedKey("minecraft", "overworld");
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(new BlockPosition(x, y, z), Material.AIR);
    }

    /** Sets a block; hanging entities held by a block that stops being solid break and are removed. */
    public void setType(int x, int y, int z, Material material) {
        blocks.put(new BlockPosition(x, y, z), material);
        if (material.isSolid()) {
            return;
        }
        Block changed = getBlockAt(x, y, z);
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity instanceof Hanging hanging && hanging.getAttachedBlock().equals(changed)
                    && new HangingBreakEvent(hanging, HangingBreakEvent.RemoveCause.PHYSICS).callEvent()) {
                hanging.remove(EntityRemoveEvent.Cause.DROP);
            }
        }
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().toArray(Chunk[]::new);
    }

    /**
     * Only the 5x5 chunks set up in the constructor ever count as loaded; chunks never load or
     * unload here.
     */
    public boolean isChunkLoaded(int x, int z) {
        return chunks.containsKey(chunkKey(x, z));
    }

    /**
     * A chunk outside the loaded ones comes back as a new, unloaded object, where Paper loads or
     * generates it.
     */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.get(chunkKey(x, z));
        return chunk != null ? chunk : new Chunk(this, x, z);
    }

    public List<Entity> getEntities() {
        return List.copyOf(entities.values());
    }

    /**
     * Only each entity's position is tested against the box, where Paper tests the entities'
     * bounding boxes.
     */
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) {
                found.add(entity);
            }
        }
        return found;
    }

    /** Only item frames can be spawned: the consumer runs first, then every player here starts tracking it. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        if (type != ItemFrame.class) {
            throw new IllegalArgumentException("The stand-in server only spawns item frames.");
        }
        T entity = type.cast(new ItemFrame(location));
        function.accept(entity);
        entities.put(entity.getUniqueId(), entity);
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                new PlayerTrackEntityEvent(player, entity).callEvent();
            }
        }
        return entity;
    }

    public Item dropItem(Location location, ItemStack item) {
        Item drop = new Item(location, item);
        entities.put(drop.getUniqueId(), drop);
        return drop;
    }

    public Entity entity(UUID id) {
        return entities.get(id);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUniqueId());
    }

    private static long chunkKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    private record BlockPosition(int x, int y, int z) {
    }
}
