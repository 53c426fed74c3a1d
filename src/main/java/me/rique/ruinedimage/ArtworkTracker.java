/*
 * Keeps the artwork store in step with item frames and pushes artwork map data to players. Frame
 * breaks and non-unload removals mark a frame inactive, and chunk loads and frame interactions
 * trigger a chunk reconcile that runs as a later scheduler task, while entity loads reconcile at
 * once. When a player starts tracking a frame holding an artwork map, its id is queued per player
 * and sent in batches by a flush task that reschedules itself until the queue is empty.
 */
package me.rique.ruinedimage;

import io.papermc.paper.event.player.PlayerTrackEntityEvent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;

public final class ArtworkTracker implements Listener {
    /**
     * Caps map sends per player per flush; for example 20 queued maps go out as 8, 8 and 4 over
     * three scheduled runs.
     */
    private static final int MAPS_PER_PLAYER_PER_TICK = 8;

    private final RuinedImagePlugin plugin;
    /**
     * Player id to queued map ids; the LinkedHashSet drops duplicate ids while keeping queue
     * order.
     */
    private final Map<UUID, LinkedHashSet<Integer>> pendingMapSends = new HashMap<>();

    /**
     * True while a flush task is scheduled, so queueMap does not schedule a second one.
     */
    private boolean mapSendScheduled;

    public ArtworkTracker(RuinedImagePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled runs only once the break has stood; the chunk is reconciled
     * only when the store reports it changed a frame.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent event) {
        if (plugin.imageStore().markFrameInactive(event.getEntity())) {
            scheduleReconcile(event.getEntity().getChunk());
        }
    }

    @EventHandler
    public void onEntityRemove(EntityRemoveEvent event) {
        // Chunk unloads also remove entities; skipping them keeps frames that are merely unloaded
        // from being marked inactive.
        if (event.getCause() == EntityRemoveEvent.Cause.UNLOAD) {
            return;
        }
        if (plugin.imageStore().markFrameInactive(event.getEntity())) {
            scheduleReconcile(event.getEntity().getChunk());
        }
    }

    @EventHandler
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // Reconciles immediately with the entity list the event supplies, unlike the scheduled
        // path.
        plugin.imageStore().reconcileChunk(event.getChunk(), event.getEntities());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTrackEntity(PlayerTrackEntityEvent event) {
        if (!(event.getEntity() instanceof ItemFrame frame)) {
            return;
        }

        MapView map = artworkMap(frame);
        if (map != null) {
            queueMap(event.getPlayer(), map.getId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFrameInteraction(PlayerInteractEntityEvent event) {
        if (event.getRightClicked() instanceof ItemFrame) {
            scheduleReconcile(event.getRightClicked().getChunk());
        }
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        scheduleReconcile(event.getChunk());
    }

    private void scheduleReconcile(Chunk chunk) {
        // Runs as a later task; the loaded check is needed because the chunk may unload before the
        // task runs.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (chunk.isLoaded()) {
                plugin.imageStore().reconcileChunk(chunk, Arrays.asList(chunk.getEntities()));
            }
        });
    }

    /**
     * Returns a map only for frames holding a map item tagged with the plugin's artwork key as a
     * string; any other frame gives null.
     */
    private MapView artworkMap(ItemFrame frame) {
        ItemStack item = frame.getItem();
        if (!(item.getItemMeta() instanceof MapMeta meta)) {
            return null;
        }
        if (!meta.getPersistentDataContainer().has(plugin.artworkKey(), PersistentDataType.STRING)) {
            return null;
        }
        return meta.getMapView();
    }

    private void queueMap(Player player, int mapId) {
        pendingMapSends.computeIfAbsent(player.getUniqueId(), ignored -> new LinkedHashSet<>()).add(mapId);
        if (!mapSendScheduled) {
            mapSendScheduled = true;
            plugin.getServer().getScheduler().runTask(plugin, this::flushMapSends);
        }
    }

    /**
     * Clears the flag first so the method can reschedule itself at the end if work remains. Queues
     * of offline players are dropped, and ids are removed as they are read, including ids whose
     * map no longer exists.
     */
    private void flushMapSends() {
        mapSendScheduled = false;

        Iterator<Map.Entry<UUID, LinkedHashSet<Integer>>> players = pendingMapSends.entrySet().iterator();
        while (players.hasNext()) {
            Map.Entry<UUID, LinkedHashSet<Integer>> entry = players.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.isOnline()) {
                players.remove();
                continue;
            }

            Set<Integer> mapIds = entry.getValue();
            Iterator<Integer> maps = mapIds.iterator();
            for (int sent = 0; sent < MAPS_PER_PLAYER_PER_TICK && maps.hasNext(); sent++) {
                MapView map = Bukkit.getMap(maps.next());
                maps.remove();
                if (map != null) {
                    player.sendMap(map);
                }
            }
            if (mapIds.isEmpty()) {
                players.remove();
            }
        }

        if (!pendingMapSends.isEmpty()) {
            mapSendScheduled = true;
            plugin.getServer().getScheduler().runTask(plugin, this::flushMapSends);
        }
    }
}
