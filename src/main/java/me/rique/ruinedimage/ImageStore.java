/*
 * Keeps the in-memory catalogue of artwork records, saves it to a YAML metadata file plus one
 * folder of PNG tiles per artwork, and tracks which item frames in the world currently show each
 * tile. One lock object guards the record map and both frame indexes, which are derived from the
 * records' active tiles and kept in step through putRecordLocked and removeRecordLocked. Chunk
 * reconciliation compares the tagged frames found in a chunk with the frames indexed for that
 * chunk, then reactivates, moves or deactivates tiles and queues a coalesced metadata save.
 * Restoration reads tiles for one artwork at a time on a worker pool and hands each to a consumer
 * on the server thread, which then queues the next read. Cleanup and purge delete tile folders and
 * records, and every path is checked to stay inside the artwork directory.
 */
package me.rique.ruinedimage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ImageStore {
    /**
     * Owner used by readRecord when the stored owner is blank or is not a valid UUID.
     */
    private static final UUID UNKNOWN_OWNER = new UUID(0L, 0L);

    private final RuinedImagePlugin plugin;
    private final File artworksFile;
    private final File artworkDirectory;
    /**
     * Guards records, both frame indexes and every metadata write, so the YAML file always
     * reflects one consistent record set.
     */
    private final Object lock = new Object();
    /**
     * Insertion-ordered, and replacing a record keeps its first position, so metadata and cleanup
     * scans follow the order in which records first appeared.
     */
    private final Map<String, ArtworkRecord> records = new LinkedHashMap<>();
    /**
     * Chunk to UUIDs of frames holding active tiles, with chunks computed from stored block
     * coordinates; reconcileChunk uses it to find frames that should be present but were not seen.
     */
    private final Map<ChunkKey, Set<UUID>> activeFramesByChunk = new HashMap<>();
    /**
     * Frame UUID to the artwork tile and chunk it is indexed under; a frame has at most one entry,
     * so it sits in at most one chunk set.
     */
    private final Map<UUID, ActiveFrame> activeFramesById = new HashMap<>();
    /**
     * Set by each save request and cleared by the drain before each write, so a request that
     * arrives during a write triggers another pass.
     */
    private final AtomicBoolean metadataDirty = new AtomicBoolean();
    /**
     * True while a drain task is queued or running, so repeated requests queue at most one task.
     */
    private final AtomicBoolean metadataSaveQueued = new AtomicBoolean();

    public ImageStore(RuinedImagePlugin plugin) {
        this.plugin = plugin;
        this.artworksFile = new File(plugin.getDataFolder(), "artworks.yml");
        this.artworkDirectory = new File(plugin.getDataFolder(), "artworks");
        // Loads at construction, so the store is filled before any caller uses it.
        reloadFromDisk();
    }

    /**
     * Clears everything first, so a missing file or a missing artworks section leaves an empty
     * store. A record that throws while being read is logged and skipped on its own, and the
     * indexes are rebuilt once from the records that loaded.
     */
    public void reloadFromDisk() {
        synchronized (lock) {
            records.clear();
            activeFramesByChunk.clear();
            activeFramesById.clear();
            if (!artworksFile.isFile()) return;

            YamlConfiguration config = YamlConfiguration.loadConfiguration(artworksFile);
            ConfigurationSection artworks = config.getConfigurationSection("artworks");
            if (artworks == null) return;

            for (String id : artworks.getKeys(false)) {
                try {
                    ArtworkRecord record = readRecord(config, id);
                    records.put(record.id(), record);
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("Skipped bad artwork record " + id + ": " + e.getMessage());
                }
            }
            rebuildTrackingIndexLocked();
        }
    }

    public void saveAsync(ExecutorService executor, ArtworkRecord record, RenderedArtwork artwork) {
        // The record is copied with an unmodifiable tile list, and it is registered in memory even
        // when disk saving is turned off.
        ArtworkRecord copy = copyRecord(record);
        synchronized (lock) {
            putRecordLocked(copy);
        }
        if (!plugin.settings().saveArtwork()) return;

        try {
            executor.execute(() -> {
                try {
                    synchronized (lock) {
                        // Skips the write if the record was purged or cleaned up before the task
                        // ran, so deleted artwork is not written back to disk.
                        if (!records.containsKey(copy.id())) return;
                        // Tiles are written before metadata, and any tile failure throws past
                        // writeMetadataLocked, so this task never saves metadata after a failed
                        // tile.
                        saveArtworkFiles(copy, artwork);
                        writeMetadataLocked();
                    }
                } catch (IOException e) {
                    plugin.getLogger().warning("Could not save artwork " + copy.id() + ": " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) {
            plugin.getLogger().warning("Could not queue artwork " + copy.id() + " for saving because the plugin is stopping.");
        }
    }

    public void saveMetadataAsync() {
        if (!plugin.settings().saveArtwork()) return;
        // Marks the metadata dirty before queueing, so a burst of calls collapses into one pending
        // drain that sees the latest state.
        metadataDirty.set(true);
        queueMetadataSave();
    }

    public void restoreSavedMaps(ExecutorService executor, ToIntFunction<StoredArtwork> consumer) {
        if (!plugin.settings().saveArtwork()) return;

        // Works from a snapshot, so records added or removed during restoration do not change what
        // gets restored.
        List<ArtworkRecord> recordsCopy = snapshotRecords();
        restoreNextArtwork(executor, consumer, recordsCopy, 0, 0, 0);
    }

    /**
     * On a worker thread, reads records from startIndex until one yields at least one tile, then
     * runs the consumer on the server thread and chains the next call from there, so only one
     * artwork's images are held at a time. Example: records A (no readable tiles) and B (2 tiles):
     * A is skipped, B breaks the loop with index 2, the consumer returns 2, and the next call
     * starts at 2 with 2 maps and 1 artwork counted.
     */
    private void restoreNextArtwork(
            ExecutorService executor,
            ToIntFunction<StoredArtwork> consumer,
            List<ArtworkRecord> recordsCopy,
            int startIndex,
            int restoredMaps,
            int restoredArtworks
    ) {
        try {
            executor.execute(() -> {
                int index = startIndex;
                StoredArtwork artwork = null;
                // The loop also stops when the plugin is disabled or the thread is interrupted;
                // artwork is then null and the chain ends.
                while (index < recordsCopy.size()
                        && plugin.isEnabled()
                        && !Thread.currentThread().isInterrupted()) {
                    artwork = loadStoredArtwork(recordsCopy.get(index));
                    index++;
                    // index has already moved past this record, so the next call resumes after it.
                    if (!artwork.tiles().isEmpty()) break;
                    artwork = null;
                }

                if (artwork == null) {
                    // The summary is logged only when the consumer reported at least one restored
                    // map.
                    if (plugin.isEnabled() && restoredMaps > 0) {
                        plugin.getLogger().info("Restored " + restoredMaps
                                + " map renderer(s) across " + restoredArtworks + " artwork record(s).");
                    }
                    return;
                }

                // Copies into effectively final locals so the scheduled lambda can capture them.
                StoredArtwork ready = artwork;
                int nextIndex = index;
                try {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (!plugin.isEnabled()) return;
                        int restored = consumer.applyAsInt(ready);
                        restoreNextArtwork(executor, consumer, recordsCopy, nextIndex,
                                restoredMaps + restored, restoredArtworks + (restored > 0 ? 1 : 0));
                    });
                } catch (RuntimeException e) {
                    if (plugin.isEnabled()) {
                        plugin.getLogger().warning("Could not schedule saved map restoration: " + e.getMessage());
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            if (plugin.isEnabled()) {
                plugin.getLogger().warning("Could not queue saved map restoration because the worker pool is unavailable.");
            }
        }
    }

    public List<ArtworkRecord> snapshotRecords() {
        synchronized (lock) {
            // Returns an immutable copy, so callers can iterate without holding the lock.
            return List.copyOf(records.values());
        }
    }

    public List<String> artworkIds() {
        synchronized (lock) {
            return List.copyOf(records.keySet());
        }
    }

    /**
     * Writes synchronously on the calling thread, and clears the dirty flag only after a
     * successful write.
     */
    public void flushMetadata() {
        if (!plugin.settings().saveArtwork()) return;
        try {
            synchronized (lock) {
                writeMetadataLocked();
            }
            metadataDirty.set(false);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not flush artwork metadata during shutdown: " + e.getMessage());
        }
    }

    public Optional<ArtworkRecord> findRecord(String id) {
        synchronized (lock) {
            return Optional.ofNullable(records.get(id));
        }
    }

    /**
     * Counts from a snapshot taken outside the lock. A record with no active tiles counts as
     * orphaned. File checks run only when disk saving is on, and a tile whose path fails
     * validation or throws counts as missing, the same as a file that is absent.
     */
    public ArtworkStats stats() {
        List<ArtworkRecord> snapshot = snapshotRecords();
        boolean disk = plugin.settings().saveArtwork();
        int active = 0;
        int orphaned = 0;
        int tiles = 0;
        int activeTiles = 0;
        int files = 0;
        int missing = 0;
        long bytes = 0L;

        for (ArtworkRecord record : snapshot) {
            int liveTiles = record.activeTileCount();
            if (liveTiles > 0) active++;
            else orphaned++;
            tiles += record.tileCount();
            activeTiles += liveTiles;
            if (!disk) continue;
            for (TileRecord tile : record.tiles()) {
                try {
                    File file = tileFile(record.id(), tile.fileName());
                    if (file.isFile()) {
                        files++;
                        bytes += file.length();
                    } else {
                        missing++;
                    }
                } catch (IOException | RuntimeException ignored) {
                    missing++;
                }
            }
        }
        return new ArtworkStats(snapshot.size(), active, orphaned, tiles, activeTiles, files, missing, bytes);
    }

    public ReconcileResult reconcileChunk(Chunk chunk, List<Entity> entities) {
        // The public entry point always queues a metadata save when anything changed.
        return reconcileChunk(chunk, entities, true);
    }

    /**
     * The chunk key uses the chunk's own coordinates, which match the block coordinates shifted
     * right by 4 in indexRecordLocked (block X -17 becomes chunk -2). flushMetadata lets
     * scanLoadedChunks batch saves across chunks.
     */
    private ReconcileResult reconcileChunk(Chunk chunk, List<Entity> entities, boolean flushMetadata) {
        String worldKey = chunk.getWorld().getKey().asString();
        int chunkX = chunk.getX();
        int chunkZ = chunk.getZ();
        ChunkKey key = new ChunkKey(worldKey, chunkX, chunkZ);
        Instant now = Instant.now();
        Set<UUID> seen = new HashSet<>();
        int frames = 0;
        int repaired = 0;
        int missing = 0;
        boolean changed = false;

        synchronized (lock) {
            for (Entity entity : entities) {
                FrameIdentity identity = frameIdentity(entity);
                if (identity == null) continue;
                // Only frames that resolve to a known record and carry that tile's map are counted
                // and recorded as seen.
                MarkActiveResult result = markActiveLocked(identity, entity, now);
                if (!result.tracked()) continue;
                frames++;
                seen.add(entity.getUniqueId());
                if (result.reactivated()) repaired++;
                changed = changed || result.metadataChanged();
            }

            // Frames indexed for this chunk but not seen are deactivated. The set is copied
            // because deactivation reindexes the record, which removes the frame from this very
            // set.
            Set<UUID> expected = activeFramesByChunk.get(key);
            if (expected != null) {
                for (UUID frameId : new ArrayList<>(expected)) {
                    if (!seen.contains(frameId) && deactivateFrameLocked(frameId)) {
                        missing++;
                        changed = true;
                    }
                }
            }
        }

        ReconcileResult result = new ReconcileResult(frames, repaired, missing, changed);
        // The save is queued after the lock is released.
        if (flushMetadata && result.changed()) saveMetadataAsync();
        return result;
    }

    /**
     * Deactivates every active tile of the frame's artwork that matches either this frame's UUID
     * or the frame's tile coordinates. Returns false when the entity is not a tagged frame, the
     * artwork is unknown or nothing active matched.
     */
    public boolean markFrameInactive(Entity entity) {
        FrameIdentity identity = frameIdentity(entity);
        if (identity == null) return false;

        boolean changed;
        synchronized (lock) {
            ArtworkRecord record = records.get(identity.artworkId());
            if (record == null) return false;
            List<TileRecord> updated = new ArrayList<>(record.tiles());
            changed = false;
            for (int i = 0; i < updated.size(); i++) {
                TileRecord tile = updated.get(i);
                boolean sameFrame = tile.frameUuid() != null && tile.frameUuid().equals(entity.getUniqueId());
                boolean sameTile = tile.x() == identity.x() && tile.y() == identity.y();
                if ((sameFrame || sameTile) && tile.active()) {
                    updated.set(i, tile.withActive(false));
                    changed = true;
                }
            }
            if (changed) putRecordLocked(record.withTiles(updated));
        }
        if (changed) saveMetadataAsync();
        return changed;
    }

    public int scanLoadedChunks() {
        int changedChunks = 0;
        boolean anyChanged = false;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // Passes false so each chunk does not queue its own save; a single save is queued
                // after all worlds are scanned.
                ReconcileResult result = reconcileChunk(chunk, Arrays.asList(chunk.getEntities()), false);
                if (result.changed()) {
                    changedChunks++;
                    anyChanged = true;
                }
            }
        }
        if (anyChanged) saveMetadataAsync();
        return changedChunks;
    }

    /**
     * The whole scan runs under the lock over a copy of the records, because deletion removes
     * entries from the map. Matching stops once maxArtworksPerRun is reached: with a limit of 2,
     * the loop breaks at the record after the second match. A dry run reports matches and sizes
     * but deletes nothing.
     */
    public CleanupReport cleanup(boolean dryRun) {
        CleanupSettings cleanup = plugin.settings().cleanup();
        Instant now = Instant.now();
        List<String> lines = new ArrayList<>();
        int scanned = 0;
        int matched = 0;
        int deleted = 0;
        long bytesMatched = 0L;
        long bytesDeleted = 0L;

        synchronized (lock) {
            for (ArtworkRecord record : new ArrayList<>(records.values())) {
                scanned++;
                if (matched >= cleanup.maxArtworksPerRun()) break;
                Optional<String> reason = cleanupReason(record, cleanup, now);
                if (reason.isEmpty()) continue;

                // Size is measured before deletion, since the folder is gone afterwards.
                long bytes = folderSizeQuietly(record.id());
                matched++;
                bytesMatched += bytes;
                lines.add((dryRun ? "Would delete " : "Deleted ") + shortId(record.id()) + " - " + reason.get());
                if (dryRun) continue;

                try {
                    deleteArtworkLocked(record.id());
                    deleted++;
                    bytesDeleted += bytes;
                } catch (IOException e) {
                    lines.add("Could not delete " + shortId(record.id()) + ": " + e.getMessage());
                }
            }

            // Metadata is written once at the end, and only if something was actually deleted.
            if (!dryRun && deleted > 0) {
                try {
                    writeMetadataLocked();
                } catch (IOException e) {
                    lines.add("Deleted files, but could not save metadata: " + e.getMessage());
                }
            }
        }

        if (!dryRun && deleted > 0 && cleanup.logActions()) {
            plugin.getLogger().info("Cleanup deleted " + deleted + " artwork record(s), freeing "
                    + bytesDeleted + " bytes.");
        }
        return new CleanupReport(dryRun, scanned, matched, deleted, bytesMatched, bytesDeleted, List.copyOf(lines));
    }

    /**
     * Collects the linked frame UUIDs before the record is removed, deletes the files and record,
     * and writes metadata synchronously (an IOException reaches the caller). Entities are removed
     * after the lock is released. Returns false when no record has this id.
     */
    public boolean purge(String id) throws IOException {
        List<UUID> linked = new ArrayList<>();
        synchronized (lock) {
            ArtworkRecord record = records.get(id);
            if (record == null) return false;
            for (TileRecord tile : record.tiles()) {
                if (tile.frameUuid() != null) linked.add(tile.frameUuid());
            }
            deleteArtworkLocked(id);
            writeMetadataLocked();
        }
        for (UUID frameId : linked) {
            Entity entity = Bukkit.getEntity(frameId);
            // Frames that Bukkit.getEntity does not return are left alone.
            if (entity != null) entity.remove();
        }
        return true;
    }

    /**
     * Returns none when the artwork is unknown, the entity is not an item frame, or the matching
     * tile's map id differs from the frame's map. Otherwise the tile is moved to this frame's
     * location, marked active and flagged as reactivated if it had been inactive.
     */
    private MarkActiveResult markActiveLocked(FrameIdentity identity, Entity entity, Instant now) {
        ArtworkRecord record = records.get(identity.artworkId());
        if (record == null || !(entity instanceof ItemFrame frame)) return MarkActiveResult.none();

        List<TileRecord> updated = new ArrayList<>(record.tiles());
        boolean changed = false;
        boolean reactivated = false;
        for (int i = 0; i < updated.size(); i++) {
            TileRecord tile = updated.get(i);
            if (tile.x() != identity.x() || tile.y() != identity.y()) continue;
            if (!containsExpectedMap(frame, tile.mapId())) return MarkActiveResult.none();

            UUID frameId = entity.getUniqueId();
            ActiveFrame previous = activeFramesById.get(frameId);
            // If this frame was indexed under another tile or artwork, that tile is deactivated
            // first. The record is then read again because the deactivation may have replaced it.
            if (previous != null && (!previous.artworkId().equals(identity.artworkId())
                    || previous.x() != identity.x() || previous.y() != identity.y())) {
                deactivateFrameLocked(frameId);
                record = records.get(identity.artworkId());
                updated = new ArrayList<>(record.tiles());
            }
            // Writes the identity tags onto both the entity and the map item, so frameIdentity can
            // still resolve the frame if one copy is lost.
            ensureMapIdentity(frame, identity);
            Location location = entity.getLocation();
            String world = location.getWorld().getKey().asString();
            String oldWorld = tile.worldKey() == null ? "" : tile.worldKey();
            // The tile is rewritten unless it already names this frame, is active and has the same
            // world and block. Example: a tile stored inactive at the same block is rewritten, and
            // reactivated becomes true.
            boolean sameStoredLocation = frameId.equals(tile.frameUuid())
                    && tile.active()
                    && oldWorld.equals(world)
                    && tile.blockX() == location.getBlockX()
                    && tile.blockY() == location.getBlockY()
                    && tile.blockZ() == location.getBlockZ();
            if (!sameStoredLocation) {
                reactivated = !tile.active();
                updated.set(i, tile.withFrame(location, frameId, true));
                changed = true;
            }
            break;
        }

        // When nothing changed, the record is still rebuilt with the current time once 60 or more
        // whole minutes have passed since lastSeenAt. After 59 minutes nothing is written, which
        // keeps routine chunk loads from rewriting metadata.
        boolean heartbeat = Duration.between(record.lastSeenAt(), now).toMinutes() >= 60;
        // Tracked, but with no metadata change.
        if (!changed && !heartbeat) return new MarkActiveResult(false, false, true);
        putRecordLocked(record.withTiles(updated, now));
        return new MarkActiveResult(true, reactivated, true);
    }

    /**
     * True only for a filled map whose map view id equals the stored id, so a frame carrying the
     * tags but another map does not count.
     */
    private boolean containsExpectedMap(ItemFrame frame, int mapId) {
        ItemStack item = frame.getItem();
        if (item.getType() != Material.FILLED_MAP || !(item.getItemMeta() instanceof MapMeta meta)) return false;
        return meta.getMapView() != null && meta.getMapView().getId() == mapId;
    }

    /**
     * Returns true only when an active tile bound to this frame and position is flipped to
     * inactive. putRecordLocked then drops the frame from the index because the tile is no longer
     * active. Index entries that match no such tile are removed.
     */
    private boolean deactivateFrameLocked(UUID frameId) {
        ActiveFrame active = activeFramesById.get(frameId);
        if (active == null) return false;
        ArtworkRecord record = records.get(active.artworkId());
        if (record == null) {
            unindexFrameLocked(frameId);
            return false;
        }

        List<TileRecord> updated = new ArrayList<>(record.tiles());
        for (int i = 0; i < updated.size(); i++) {
            TileRecord tile = updated.get(i);
            if (!tile.active() || !frameId.equals(tile.frameUuid())
                    || tile.x() != active.x() || tile.y() != active.y()) continue;
            updated.set(i, tile.withActive(false));
            putRecordLocked(record.withTiles(updated));
            return true;
        }
        unindexFrameLocked(frameId);
        return false;
    }

    /**
     * Records younger than minimumAgeMinutes never match, and the no-frames rule is checked before
     * inactivity. Example: with inactiveDays 7, a record last seen 7 days and 2 hours ago gives
     * toDays 7 and matches. An inactiveDays value of 0 turns the inactivity rule off.
     */
    private Optional<String> cleanupReason(ArtworkRecord record, CleanupSettings cleanup, Instant now) {
        if (Duration.between(record.createdAt(), now).toMinutes() < cleanup.minimumAgeMinutes()) {
            return Optional.empty();
        }
        boolean noActiveFrames = !record.hasActiveTiles();
        if (cleanup.deleteWhenNoFrames() && noActiveFrames) {
            return Optional.of("no tracked item frames are left in the world");
        }
        if (cleanup.inactiveDays() > 0
                && Duration.between(record.lastSeenAt(), now).toDays() >= cleanup.inactiveDays()) {
            return Optional.of("not seen in the world for " + cleanup.inactiveDays() + " day(s)");
        }
        return Optional.empty();
    }

    private ArtworkRecord readRecord(YamlConfiguration config, String id) {
        String root = "artworks." + id;
        // The file's modification time stands in for a missing or unparsable creation time, and
        // the current time is used when that is unavailable.
        Instant fallback = artworksFile.lastModified() > 0L
                ? Instant.ofEpochMilli(artworksFile.lastModified()) : Instant.now();
        Instant createdAt = parseInstant(config.getString(root + ".created-at"), fallback);
        // Width and height are clamped to 1..32, and tile coordinates are checked against them.
        int width = clamp(config.getInt(root + ".width", 1), 1, 32);
        int height = clamp(config.getInt(root + ".height", 1), 1, 32);
        List<TileRecord> tiles = new ArrayList<>();
        Set<String> positions = new HashSet<>();

        ConfigurationSection section = config.getConfigurationSection(root + ".tiles");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                String path = root + ".tiles." + key;
                int x = config.getInt(path + ".x", -1);
                int y = config.getInt(path + ".y", -1);
                int mapId = config.getInt(path + ".map-id", -1);
                String position = x + ":" + y;
                // Tiles outside the grid, tiles with a negative map id, and a second tile at the
                // same position are skipped. Example: with width 3, x must be 0 to 2, and a second
                // entry at 1:0 is dropped.
                if (x < 0 || y < 0 || x >= width || y >= height || mapId < 0 || !positions.add(position)) {
                    plugin.getLogger().warning("Skipped invalid tile " + key + " in artwork " + id + ".");
                    continue;
                }

                UUID frameId = parseUuid(config.getString(path + ".frame-uuid"));
                String world = config.getString(path + ".world", "");
                // A tile is active only if it has a frame UUID and a world and its active flag,
                // which defaults to true, is set.
                boolean active = frameId != null && world != null && !world.isBlank()
                        && config.getBoolean(path + ".active", true);
                tiles.add(new TileRecord(x, y, mapId,
                        safeTileFileName(config.getString(path + ".file"), x, y),
                        world == null ? "" : world,
                        config.getInt(path + ".block-x", 0),
                        config.getInt(path + ".block-y", 0),
                        config.getInt(path + ".block-z", 0),
                        frameId, active));
            }
        }

        return new ArtworkRecord(id,
                parseUuid(config.getString(root + ".owner"), UNKNOWN_OWNER),
                config.getString(root + ".owner-name", "unknown"),
                createdAt,
                parseInstant(config.getString(root + ".last-seen-at"), createdAt),
                parseInstant(config.getString(root + ".last-used-at"), createdAt),
                width,
                height,
                Math.max(0, config.getInt(root + ".source-width", 0)),
                Math.max(0, config.getInt(root + ".source-height", 0)),
                config.getString(root + ".source", "not-stored"),
                List.copyOf(tiles));
    }

    /**
     * Each tile is written to a sibling .tmp file and then moved over the destination. Images are
     * indexed [y][x]. The first failure aborts the remaining tiles, and the finally block removes
     * any leftover temp file.
     */
    private void saveArtworkFiles(ArtworkRecord record, RenderedArtwork artwork) throws IOException {
        File directory = artworkFolder(record.id());
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create artwork folder.");
        }
        for (TileRecord tile : record.tiles()) {
            BufferedImage image = artwork.tiles()[tile.y()][tile.x()];
            File destination = tileFile(record.id(), tile.fileName());
            Path temp = destination.toPath().resolveSibling(destination.getName() + ".tmp");
            try {
                if (!ImageIO.write(image, "png", temp.toFile())) {
                    throw new IOException("No PNG writer is available.");
                }
                moveReplace(temp, destination.toPath());
            } finally {
                Files.deleteIfExists(temp);
            }
        }
    }

    /**
     * Rebuilds the whole YAML file from the in-memory records on every call. Tiles are keyed
     * "x-y", tile-order keeps their list order, and a null frame UUID leaves that key out. The
     * file is saved to a .tmp sibling and moved into place so readers never see a half-written
     * file.
     */
    private void writeMetadataLocked() throws IOException {
        if (!plugin.settings().saveArtwork()) return;
        if (!plugin.getDataFolder().isDirectory() && !plugin.getDataFolder().mkdirs()) {
            throw new IOException("Could not create plugin data folder.");
        }

        YamlConfiguration config = new YamlConfiguration();
        for (ArtworkRecord record : records.values()) {
            String root = "artworks." + record.id();
            config.set(root + ".owner", record.owner().toString());
            config.set(root + ".owner-name", record.ownerName());
            config.set(root + ".created-at", record.createdAt().toString());
            config.set(root + ".last-seen-at", record.lastSeenAt().toString());
            config.set(root + ".last-used-at", record.lastUsedAt().toString());
            config.set(root + ".width", record.width());
            config.set(root + ".height", record.height());
            config.set(root + ".source-width", record.sourceWidth());
            config.set(root + ".source-height", record.sourceHeight());
            config.set(root + ".source", record.source());

            List<String> order = new ArrayList<>();
            for (TileRecord tile : record.tiles()) {
                String key = tile.x() + "-" + tile.y();
                order.add(key);
                String path = root + ".tiles." + key + ".";
                config.set(path + "x", tile.x());
                config.set(path + "y", tile.y());
                config.set(path + "map-id", tile.mapId());
                config.set(path + "file", tile.fileName());
                config.set(path + "world", tile.worldKey());
                config.set(path + "block-x", tile.blockX());
                config.set(path + "block-y", tile.blockY());
                config.set(path + "block-z", tile.blockZ());
                config.set(path + "frame-uuid", tile.frameUuid() == null ? null : tile.frameUuid().toString());
                config.set(path + "active", tile.active());
            }
            config.set(root + ".tile-order", order);
        }

        Path destination = artworksFile.toPath();
        Path temp = destination.resolveSibling(artworksFile.getName() + ".tmp");
        try {
            config.save(temp.toFile());
            moveReplace(temp, destination);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private StoredArtwork loadStoredArtwork(ArtworkRecord record) {
        List<StoredTile> loaded = new ArrayList<>();
        try {
            // Only validates the folder path; a failure yields an empty artwork, which the restore
            // loop skips.
            artworkFolder(record.id());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not read artwork folder " + record.id() + ": " + e.getMessage());
            return new StoredArtwork(record.id(), List.of());
        }

        for (TileRecord tile : record.tiles()) {
            // Tiles with a negative map id or a blank file name are skipped. ImageIO.read returns
            // null for an unrecognised format, so such tiles are dropped without a warning.
            if (tile.mapId() < 0 || tile.fileName().isBlank()) continue;
            try {
                File file = tileFile(record.id(), tile.fileName());
                BufferedImage image = ImageIO.read(file);
                if (image != null) loaded.add(new StoredTile(tile.mapId(), image));
            } catch (IOException | RuntimeException e) {
                plugin.getLogger().warning("Could not load saved tile " + tile.fileName()
                        + " for artwork " + record.id() + ".");
            }
        }
        return new StoredArtwork(record.id(), loaded);
    }

    /**
     * Prefers the tags on the framed map item and falls back to the frame entity's tags only when
     * the item lacks any of the three. Returns null for non-frames or when no complete set of tags
     * exists.
     */
    private FrameIdentity frameIdentity(Entity entity) {
        if (!(entity instanceof ItemFrame frame)) return null;
        String id = null;
        Integer x = null;
        Integer y = null;

        ItemStack item = frame.getItem();
        if (item.getItemMeta() instanceof MapMeta meta) {
            id = meta.getPersistentDataContainer().get(plugin.artworkKey(), PersistentDataType.STRING);
            x = meta.getPersistentDataContainer().get(plugin.tileXKey(), PersistentDataType.INTEGER);
            y = meta.getPersistentDataContainer().get(plugin.tileYKey(), PersistentDataType.INTEGER);
        }
        if (id == null || x == null || y == null) {
            id = entity.getPersistentDataContainer().get(plugin.artworkKey(), PersistentDataType.STRING);
            x = entity.getPersistentDataContainer().get(plugin.tileXKey(), PersistentDataType.INTEGER);
            y = entity.getPersistentDataContainer().get(plugin.tileYKey(), PersistentDataType.INTEGER);
        }
        if (id == null || x == null || y == null) return null;
        return new FrameIdentity(id, x, y);
    }

    /**
     * The entity tags are always rewritten. The item is rewritten only when its tags differ; it
     * then gets a hidden tooltip and is put back without the placement sound.
     */
    private void ensureMapIdentity(ItemFrame frame, FrameIdentity identity) {
        frame.getPersistentDataContainer().set(plugin.artworkKey(), PersistentDataType.STRING, identity.artworkId());
        frame.getPersistentDataContainer().set(plugin.tileXKey(), PersistentDataType.INTEGER, identity.x());
        frame.getPersistentDataContainer().set(plugin.tileYKey(), PersistentDataType.INTEGER, identity.y());

        ItemStack item = frame.getItem();
        if (!(item.getItemMeta() instanceof MapMeta meta)) return;
        String id = meta.getPersistentDataContainer().get(plugin.artworkKey(), PersistentDataType.STRING);
        Integer x = meta.getPersistentDataContainer().get(plugin.tileXKey(), PersistentDataType.INTEGER);
        Integer y = meta.getPersistentDataContainer().get(plugin.tileYKey(), PersistentDataType.INTEGER);
        if (identity.artworkId().equals(id) && x != null && x == identity.x() && y != null && y == identity.y()) return;
        meta.getPersistentDataContainer().set(plugin.artworkKey(), PersistentDataType.STRING, identity.artworkId());
        meta.getPersistentDataContainer().set(plugin.tileXKey(), PersistentDataType.INTEGER, identity.x());
        meta.getPersistentDataContainer().set(plugin.tileYKey(), PersistentDataType.INTEGER, identity.y());
        meta.setHideTooltip(true);
        item.setItemMeta(meta);
        frame.setItem(item, false);
    }

    /**
     * Walks the folder in reverse path order so files are deleted before their directories. An
     * IOException is tunnelled out of the lambda and rethrown, and the record is removed only
     * after the files are gone. The parent artworks folder is removed when it is empty and the
     * setting allows it.
     */
    private void deleteArtworkLocked(String id) throws IOException {
        File directory = artworkFolder(id);
        if (directory.isDirectory()) {
            try (Stream<Path> walk = Files.walk(directory.toPath())) {
                walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try {
                        Files.deleteIfExists(path);
                    } catch (IOException e) {
                        throw new FileDeleteRuntimeException(e);
                    }
                });
            } catch (FileDeleteRuntimeException e) {
                throw e.unwrap();
            }
        }
        removeRecordLocked(id);
        if (plugin.settings().cleanup().removeEmptyFolders() && artworkDirectory.isDirectory()) {
            File[] remaining = artworkDirectory.listFiles();
            if (remaining != null && remaining.length == 0) {
                Files.deleteIfExists(artworkDirectory.toPath());
            }
        }
    }

    /**
     * Sums the regular files in the folder; any error counts as zero bytes rather than failing the
     * cleanup.
     */
    private long folderSizeQuietly(String id) {
        try {
            File directory = artworkFolder(id);
            if (!directory.isDirectory()) return 0L;
            try (Stream<Path> walk = Files.walk(directory.toPath())) {
                return walk.filter(Files::isRegularFile)
                        .mapToLong(path -> {
                            try {
                                return Files.size(path);
                            } catch (IOException ignored) {
                                return 0L;
                            }
                        }).sum();
            }
        } catch (IOException ignored) {
            return 0L;
        }
    }

    /**
     * Refuses ids whose canonical path falls outside the artwork directory, but returns the
     * non-canonical File.
     */
    private File artworkFolder(String id) throws IOException {
        File folder = new File(artworkDirectory, id);
        Path root = artworkDirectory.getCanonicalFile().toPath();
        Path target = folder.getCanonicalFile().toPath();
        if (!target.startsWith(root)) throw new IOException("Unsafe artwork path.");
        return folder;
    }

    /**
     * Requires the file to sit directly in the artwork folder, so a name that points into a
     * subfolder is refused.
     */
    private File tileFile(String artworkId, String fileName) throws IOException {
        File folder = artworkFolder(artworkId);
        File file = new File(folder, fileName);
        Path root = folder.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        if (!target.startsWith(root) || !target.getParent().equals(root)) {
            throw new IOException("Unsafe tile path.");
        }
        return file;
    }

    /**
     * Falls back to "x-y.png" for names that are missing, longer than 80 characters, contain other
     * characters, do not end in .png, or are dot names. Example: "a/b.png" at x=2, y=1 becomes
     * "2-1.png".
     */
    private String safeTileFileName(String configured, int x, int y) {
        String fallback = x + "-" + y + ".png";
        if (configured == null || configured.length() > 80) return fallback;
        if (!configured.matches("[A-Za-z0-9._-]+")
                || !configured.toLowerCase(Locale.ROOT).endsWith(".png")
                || configured.equals(".")
                || configured.equals("..")) {
            return fallback;
        }
        return configured;
    }

    /**
     * Uses an atomic replace where the file system supports it, and a plain replace otherwise.
     */
    private void moveReplace(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void queueMetadataSave() {
        // The compare-and-set lets only one caller queue a drain. On rejection the flag is cleared
        // and the dirty flag stays set, so a later request can try again.
        if (!metadataSaveQueued.compareAndSet(false, true)) return;
        try {
            plugin.workerPool().execute(this::drainMetadataSaves);
        } catch (RejectedExecutionException e) {
            metadataSaveQueued.set(false);
        }
    }

    /**
     * Dirty is cleared before each write, so a request made during the write sets it again and the
     * loop runs once more. An IOException ends the loop. The finally block queues a new drain if a
     * request arrived and the plugin is still enabled.
     */
    private void drainMetadataSaves() {
        try {
            do {
                metadataDirty.set(false);
                synchronized (lock) {
                    writeMetadataLocked();
                }
            } while (metadataDirty.get());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save artwork metadata: " + e.getMessage());
        } finally {
            metadataSaveQueued.set(false);
            if (metadataDirty.get() && plugin.isEnabled()) queueMetadataSave();
        }
    }

    /**
     * The previous record's index entries are removed before the new record is indexed, so the
     * indexes reflect only the new tiles.
     */
    private void putRecordLocked(ArtworkRecord record) {
        ArtworkRecord previous = records.put(record.id(), record);
        if (previous != null) unindexRecordLocked(previous);
        indexRecordLocked(record);
    }

    private ArtworkRecord removeRecordLocked(String id) {
        ArtworkRecord removed = records.remove(id);
        if (removed != null) unindexRecordLocked(removed);
        return removed;
    }

    private void rebuildTrackingIndexLocked() {
        activeFramesByChunk.clear();
        activeFramesById.clear();
        for (ArtworkRecord record : records.values()) indexRecordLocked(record);
    }

    /**
     * Indexes only active tiles that have a frame and a world. The chunk is derived by shifting
     * right by 4, which floors negative values: block 31 gives 1, block -1 gives -1. A frame that
     * was indexed elsewhere is first removed from its old chunk set.
     */
    private void indexRecordLocked(ArtworkRecord record) {
        for (TileRecord tile : record.tiles()) {
            if (!tile.active() || tile.frameUuid() == null || tile.worldKey() == null
                    || tile.worldKey().isBlank()) continue;
            ChunkKey chunk = new ChunkKey(tile.worldKey(), tile.blockX() >> 4, tile.blockZ() >> 4);
            ActiveFrame active = new ActiveFrame(record.id(), tile.x(), tile.y(), chunk);
            ActiveFrame previous = activeFramesById.put(tile.frameUuid(), active);
            if (previous != null) removeFrameFromChunkLocked(previous.chunkKey(), tile.frameUuid());
            activeFramesByChunk.computeIfAbsent(chunk, ignored -> new HashSet<>()).add(tile.frameUuid());
        }
    }

    /**
     * Removes only the entries that still point at this record's tile, so a frame that was
     * re-indexed under another tile or artwork keeps its entry.
     */
    private void unindexRecordLocked(ArtworkRecord record) {
        for (TileRecord tile : record.tiles()) {
            if (tile.frameUuid() == null) continue;
            ActiveFrame active = activeFramesById.get(tile.frameUuid());
            if (active == null || !active.artworkId().equals(record.id())
                    || active.x() != tile.x() || active.y() != tile.y()) continue;
            unindexFrameLocked(tile.frameUuid());
        }
    }

    private void unindexFrameLocked(UUID frameId) {
        ActiveFrame active = activeFramesById.remove(frameId);
        if (active != null) removeFrameFromChunkLocked(active.chunkKey(), frameId);
    }

    private void removeFrameFromChunkLocked(ChunkKey chunk, UUID frameId) {
        Set<UUID> frames = activeFramesByChunk.get(chunk);
        if (frames == null) return;
        frames.remove(frameId);
        // Empty chunk sets are dropped, so a key exists only while it holds frames.
        if (frames.isEmpty()) activeFramesByChunk.remove(chunk);
    }

    /**
     * Copies the record with an unmodifiable tile list, so later changes to the caller's list do
     * not reach the stored copy.
     */
    private ArtworkRecord copyRecord(ArtworkRecord record) {
        return new ArtworkRecord(record.id(), record.owner(), record.ownerName(), record.createdAt(),
                record.lastSeenAt(), record.lastUsedAt(), record.width(), record.height(),
                record.sourceWidth(), record.sourceHeight(), record.source(), List.copyOf(record.tiles()));
    }

    /**
     * Parses ISO-8601 instants as written by writeMetadataLocked; blank or malformed text yields
     * the fallback.
     */
    private Instant parseInstant(String value, Instant fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException e) {
            return fallback;
        }
    }

    private UUID parseUuid(String value) {
        return parseUuid(value, null);
    }

    private UUID parseUuid(String value, UUID fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Example: clamp(40, 1, 32) is 32 and clamp(0, 1, 32) is 1.
     */
    private int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private String shortId(String id) {
        // Cleanup lines show at most the first 8 characters of an id.
        return id.length() <= 8 ? id : id.substring(0, 8);
    }

    private record FrameIdentity(String artworkId, int x, int y) {}

    private record ChunkKey(String worldKey, int x, int z) {}

    private record ActiveFrame(String artworkId, int x, int y, ChunkKey chunkKey) {}

    /**
     * tracked means the frame matched a tile of a known record; metadataChanged means the record
     * was rebuilt.
     */
    private record MarkActiveResult(boolean metadataChanged, boolean reactivated, boolean tracked) {
        private static MarkActiveResult none() { return new MarkActiveResult(false, false, false); }
    }

    /**
     * Carries an IOException out of the Files.walk forEach lambda so deleteArtworkLocked can
     * rethrow it as a checked exception.
     */
    private static final class FileDeleteRuntimeException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final IOException cause;

        private FileDeleteRuntimeException(IOException cause) {
            super(cause);
            this.cause = cause;
        }

        private IOException unwrap() {
            return cause;
        }
    }
}
