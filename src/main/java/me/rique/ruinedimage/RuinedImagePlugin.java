/*
 * Bukkit plugin entry point that loads settings, builds a daemon worker pool, the downloader,
 * image store, placement service and the "image" command, then hands the pool to the store's
 * saved-map restore and schedules repeating cleanup. Other classes reach this shared state through
 * the accessors. Settings and downloader are volatile and are replaced by reloadLocalSettings.
 * Settings must load before the pool is sized, and the store must exist before cleanup can be
 * scheduled. Shutdown stops the cleanup timer, waits up to five seconds for workers, then flushes
 * store metadata.
 */
package me.rique.ruinedimage;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.NamespacedKey;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class RuinedImagePlugin extends JavaPlugin {

    private ExecutorService workerPool;
    /**
     * Volatile so worker threads see the instance that a reload swaps in.
     */
    private volatile PluginSettings settings;
    private volatile ImageDownloader imageDownloader;
    private ImageStore imageStore;
    private PlacementService placementService;
    private RuinedImageCommand command;
    private BukkitTask cleanupTask;

    private NamespacedKey artworkKey;
    private NamespacedKey tileXKey;
    private NamespacedKey tileYKey;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // At this point imageDownloader and imageStore are still null, so the reload only loads
        // settings and skips rebuilding the downloader and rescheduling cleanup.
        reloadLocalSettings();
        ImageIoBootstrap.load(getLogger());

        artworkKey = new NamespacedKey(this, "artwork_id");
        tileXKey = new NamespacedKey(this, "tile_x");
        tileYKey = new NamespacedKey(this, "tile_y");

        AtomicInteger workerNumber = new AtomicInteger();
        // The pool size comes from settings, so settings must be loaded first. Daemon threads do
        // not keep the JVM alive, and they are named with a counter starting at 1.
        workerPool = Executors.newFixedThreadPool(settings.workerThreads(), task -> {
            Thread thread = new Thread(task, "RuinedImage-worker-" + workerNumber.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });

        imageDownloader = new ImageDownloader(settings);
        imageStore = new ImageStore(this);
        placementService = new PlacementService(this);
        command = new RuinedImageCommand(this);

        PluginCommand pluginCommand = Objects.requireNonNull(getCommand("image"), "image command missing");
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);

        getServer().getPluginManager().registerEvents(new ArtworkTracker(this), this);

        imageStore.restoreSavedMaps(workerPool, this::attachStoredArtwork);
        // Waits 20 ticks, one second at the normal server rate, before scanning loaded chunks.
        getServer().getScheduler().runTaskLater(this, this::scanLoadedChunksQuietly, 20L);
        // Runs now that imageStore exists; the earlier call during settings load skipped it.
        rescheduleCleanup();

        getLogger().info("RuinedImage enabled on " + getServer().getVersion() + ".");
    }

    @Override
    public void onDisable() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        if (workerPool != null) {
            workerPool.shutdown();
            try {
                // Gives queued and running tasks five seconds to finish, then interrupts them.
                if (!workerPool.awaitTermination(5, TimeUnit.SECONDS)) {
                    workerPool.shutdownNow();
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before forcing shutdown.
                Thread.currentThread().interrupt();
                workerPool.shutdownNow();
            }
        }
        if (imageStore != null) {
            imageStore.flushMetadata();
        }
        ImageIoBootstrap.unload(getLogger());
    }

    public void reloadLocalSettings() {
        reloadConfig();
        settings = PluginSettings.load(getConfig());
        // Rebuilds the downloader only if onEnable has already created one.
        if (imageDownloader != null) {
            imageDownloader = new ImageDownloader(settings);
        }
        if (imageStore != null) {
            rescheduleCleanup();
        }
    }

    public ExecutorService workerPool() {
        return workerPool;
    }

    public PluginSettings settings() {
        return settings;
    }

    public ImageDownloader imageDownloader() {
        return imageDownloader;
    }

    public ImageStore imageStore() {
        return imageStore;
    }

    public PlacementService placementService() {
        return placementService;
    }

    public NamespacedKey artworkKey() {
        return artworkKey;
    }

    public NamespacedKey tileXKey() {
        return tileXKey;
    }

    public NamespacedKey tileYKey() {
        return tileYKey;
    }

    private int attachStoredArtwork(StoredArtwork artwork) {
        return MapItemFactory.attachStoredArtwork(this, artwork);
    }

    private void rescheduleCleanup() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        if (settings == null || imageStore == null || !settings.cleanup().enabled()) {
            return;
        }

        // The interval is clamped to at least one minute and converted to ticks. For example, 30
        // minutes gives 30 × 60 × 20 = 36000 ticks.
        long intervalTicks = Math.max(1L, settings.cleanup().intervalMinutes()) * 60L * 20L;
        // With runOnStartup the first run comes after 1200 ticks (one minute); otherwise it waits
        // a full interval.
        long firstDelay = settings.cleanup().runOnStartup() ? 20L * 60L : intervalTicks;
        cleanupTask = getServer().getScheduler().runTaskTimer(
                this,
                this::runScheduledCleanup,
                firstDelay,
                intervalTicks
        );
    }

    /**
     * The chunk pre-scan runs on the server thread, and the cleanup itself is queued on the worker
     * pool. A RuntimeException is logged as a warning instead of escaping the task.
     */
    private void runScheduledCleanup() {
        int changed = imageStore.scanLoadedChunks();
        if (changed > 0 && settings.cleanup().logActions()) {
            getLogger().info("Cleanup pre-scan updated " + changed + " loaded chunk(s).");
        }
        workerPool.execute(() -> {
            try {
                imageStore.cleanup(false);
            } catch (RuntimeException exception) {
                getLogger().warning("Cleanup failed: " + exception.getMessage());
            }
        });
    }

    /**
     * Unlike the scheduled cleanup, this logs whenever chunks changed, whatever logActions is set
     * to.
     */
    private void scanLoadedChunksQuietly() {
        int changed = imageStore.scanLoadedChunks();
        if (changed > 0) {
            getLogger().info("Updated RuinedImage tracking in " + changed + " loaded chunk(s).");
        }
    }
}
