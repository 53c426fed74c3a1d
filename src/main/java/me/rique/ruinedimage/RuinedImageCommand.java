/*
 * Implements the plugin's command and tab completion: onCommand picks a subcommand from the first
 * argument and treats a bare http or https URL as an implicit place. A placement is checked for
 * permission, size, wall plan and item cost, then takes a job slot and a cooldown. The download
 * and render run on the plugin's worker pool, and completeOnMainThread hands the result back to
 * the server thread, where finishPlacement builds map tiles, places frames, charges the player and
 * saves the record. The admin subcommands read or change the image store, some of them through the
 * same worker-pool-then-main-thread hop. The job counters and the cooldown map are shared by every
 * import, and they are touched from both worker and main threads.
 */
package me.rique.ruinedimage;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;

public final class RuinedImageCommand implements CommandExecutor, TabCompleter {
    /**
     * Records per page in list; for example 17 records give 3 pages, with the last page holding
     * one record.
     */
    private static final int LIST_PAGE_SIZE = 8;
    /**
     * Formats to the minute in the server's default time zone, so the same instant can print
     * differently on servers in other zones.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private final RuinedImagePlugin plugin;
    /**
     * Imports currently between reserveJob and releaseJob, counted for every player including
     * bypass players, checked against maxGlobalJobs and shown by stats.
     */
    private final AtomicInteger runningJobs = new AtomicInteger();
    /**
     * Running import count per player, kept only for players without bypass; an entry is removed
     * once its count falls to zero, so the map holds only players with imports in flight.
     */
    private final Map<UUID, AtomicInteger> playerJobs = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds at which each player may start another import; written only when a
     * cooldown is configured and the player lacks bypass.
     */
    private final Map<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public RuinedImageCommand(RuinedImagePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true on every path means Bukkit never prints the plugin.yml usage text; each
        // branch sends its own messages instead.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender, label);
            return true;
        }

        // Lowercasing with Locale.ROOT keeps subcommand matching independent of the server's
        // default locale.
        String subcommand = args[0].toLowerCase(Locale.ROOT);

        switch (subcommand) {
            case "reload" -> reload(sender);
            case "stats" -> stats(sender);
            case "list" -> list(sender, label, args);
            case "info" -> info(sender, label, args);
            case "cleanup" -> cleanup(sender, label, args);
            case "purge" -> purge(sender, label, args);
            case "scan" -> scan(sender);
            case "place" -> place(sender, label, args);
            default -> {
                if (looksLikeUrl(args[0])) {
                    // A bare URL is treated as an implicit "place" subcommand.
                    String[] placeArgs = new String[args.length + 1];
                    placeArgs[0] = "place";
                    System.arraycopy(args, 0, placeArgs, 1, args.length);
                    place(sender, label, placeArgs);
                } else {
                    sender.sendMessage(Component.text("Unknown command. Try /" + label + " help.", NamedTextColor.RED));
                }
            }
        }

        return true;
    }

    /**
     * Every refusal before reserveJob returns without holding anything; after a slot is reserved,
     * each path releases it exactly once, either directly here or from the completion callback.
     */
    private void place(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can place image art.", NamedTextColor.RED));
            return;
        }

        if (!player.hasPermission("ruinedimage.use")) {
            player.sendMessage(Component.text("You do not have permission to use RuinedImage.", NamedTextColor.RED));
            return;
        }

        // Accepted shapes are place url, place url WxH, place url W and place url W H. Four
        // arguments whose third contains an x are rejected because WxH already carries the height,
        // so "place url 2x2 3" prints the usage line.
        if (args.length < 2 || args.length > 4 || (args.length == 4 && args[2].toLowerCase(Locale.ROOT).contains("x"))) {
            player.sendMessage(Component.text("Usage: /" + label + " <url> [width] [height]", NamedTextColor.YELLOW));
            return;
        }

        // Bypass skips the per-player job cap and the cooldown and is passed to the size check,
        // but it still counts against the global job cap.
        boolean bypass = player.hasPermission("ruinedimage.bypass");

        Dimensions dimensions;
        try {
            dimensions = parseDimensions(args, plugin.settings());
        } catch (IllegalArgumentException exception) {
            player.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            return;
        }

        if (!plugin.settings().dimensionsAllowed(dimensions.width(), dimensions.height(), bypass)) {
            player.sendMessage(Component.text("That size is above the server limit.", NamedTextColor.RED));
            return;
        }

        PlacementPlan plan;
        try {
            // The plan is built from where the player stands now; finishPlacement validates it
            // again because the world and the player can change while the image downloads.
            plan = plugin.placementService().plan(player, dimensions.width(), dimensions.height());
        } catch (PlacementException exception) {
            player.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            return;
        }

        // One map per tile, so a 3x2 image needs 6 tiles and the cost is sized for 6.
        int tileCount = dimensions.width() * dimensions.height();
        boolean charge = InventoryCost.shouldCharge(player, plugin.settings());
        InventoryCost.Cost cost = InventoryCost.required(tileCount, plugin.settings());

        // This is only an early refusal: the cost is checked again and taken in finishPlacement,
        // after the render finishes.
        if (charge && !InventoryCost.has(player, cost)) {
            player.sendMessage(Component.text("You need " + cost.describe() + " for this image.", NamedTextColor.RED));
            return;
        }

        // The slot is reserved before the cooldown check so a refused slot does not spend the
        // cooldown; cooldownReady records a new cooldown when it passes, and a failing cooldown
        // gives the slot back.
        if (!reserveJob(player, bypass)) {
            return;
        }
        if (!bypass && !cooldownReady(player)) {
            releaseJob(player, bypass);
            return;
        }

        String rawUrl = args[1];
        player.sendMessage(Component.text("Downloading and preparing image...", NamedTextColor.GRAY));

        try {
            // whenComplete runs on whichever thread finishes the future, so the result is moved to
            // the server thread before it touches the world. The finally releases the slot on
            // every outcome there, and the second runnable releases it when the plugin is disabled
            // and the task can never be scheduled.
            CompletableFuture.supplyAsync(
                            () -> downloadAndRender(rawUrl, dimensions),
                            plugin.workerPool()
                    )
                    .whenComplete((artwork, throwable) -> completeOnMainThread(() -> {
                        try {
                            if (throwable != null) {
                                player.sendMessage(Component.text(importError(throwable), NamedTextColor.RED));
                                return;
                            }
                            finishPlacement(player, rawUrl, plan, artwork, charge, cost);
                        } finally {
                            releaseJob(player, bypass);
                        }
                    }, () -> releaseJob(player, bypass)));
        } catch (RejectedExecutionException exception) {
            releaseJob(player, bypass);
            player.sendMessage(Component.text("The plugin is stopping. Try again after the server starts.", NamedTextColor.RED));
        }
    }

    /**
     * Runs on a worker thread. The size passed to the downloader is 128 pixels per map side, so a
     * 3x2 request gives 384 by 256.
     */
    private RenderedArtwork downloadAndRender(String rawUrl, Dimensions dimensions) {
        try {
            DownloadedImage downloaded = plugin.imageDownloader().download(
                    rawUrl,
                    dimensions.width() * 128,
                    dimensions.height() * 128
            );
            return ImageProcessor.render(
                    downloaded,
                    dimensions.width(),
                    dimensions.height(),
                    plugin.settings()
            );
        } catch (ImageDownloadException exception) {
            // Wrapping the checked exception lets it leave the Supplier lambda; importError later
            // walks the cause chain to recover its message.
            throw new CompletionException(exception);
        }
    }

    /**
     * Runs on the server thread. The order is: recheck the player, plan and cost; build the map
     * tiles; take the cost; place the frames; check them; record and save. Charging sits just
     * before placement so each later failure can refund it.
     */
    private void finishPlacement(
            Player player,
            String rawUrl,
            PlacementPlan plan,
            RenderedArtwork artwork,
            boolean charge,
            InventoryCost.Cost cost
    ) {
        // The player may have left during the download; nothing is built or charged, and the
        // caller's finally still releases the job.
        if (!player.isOnline()) {
            return;
        }

        try {
            plugin.placementService().validateForPlayer(player, plan);
        } catch (PlacementException exception) {
            player.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            return;
        }

        if (charge && !InventoryCost.has(player, cost)) {
            player.sendMessage(Component.text("You need " + cost.describe() + " for this image.", NamedTextColor.RED));
            return;
        }

        // A fresh random ID ties the map tiles, the saved record and the stored files together;
        // players see only its first 8 characters.
        String artworkId = UUID.randomUUID().toString();
        List<MapItemFactory.MapTile> mapTiles = new ArrayList<>(artwork.tileCount());

        // Tiles are built row by row, y then x, so tile (x, y) ends up at index y * width + x; the
        // record loop below depends on this order to pair each tile with its frame.
        for (int y = 0; y < artwork.heightMaps(); y++) {
            for (int x = 0; x < artwork.widthMaps(); x++) {
                MapItemFactory.MapTile tile = MapItemFactory.createTile(
                        plugin,
                        player.getWorld(),
                        artwork.tiles()[y][x],
                        artworkId,
                        x,
                        y
                );
                mapTiles.add(tile);
            }
        }

        // Taking the cost after all tiles exist keeps a tile-creation failure from charging; any
        // placement failure below refunds the cost.
        if (charge) {
            InventoryCost.take(player, cost);
        }

        List<ItemFrame> frames;
        try {
            frames = plugin.placementService().place(player, plan, artwork, mapTiles, artworkId);
        } catch (PlacementException exception) {
            if (charge) {
                InventoryCost.refund(player, cost);
            }
            player.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            return;
        }

        // A frame count that differs from the tile count would break the index pairing below, so
        // every placed frame is removed and the cost refunded instead of saving a partial record.
        if (frames.size() != mapTiles.size()) {
            for (ItemFrame frame : frames) {
                frame.remove();
            }
            if (charge) {
                InventoryCost.refund(player, cost);
            }
            player.sendMessage(Component.text("Could not track every item frame. Nothing was kept in the world.", NamedTextColor.RED));
            return;
        }

        List<TileRecord> tileRecords = new ArrayList<>(artwork.tileCount());

        for (int y = 0; y < artwork.heightMaps(); y++) {
            for (int x = 0; x < artwork.widthMaps(); x++) {
                // Same row-major index as the build loop; with width 3, tile (1, 1) pairs with
                // list element 4.
                int index = y * artwork.widthMaps() + x;
                MapItemFactory.MapTile tile = mapTiles.get(index);
                ItemFrame frame = frames.get(index);
                // Each tile gets a file name from its grid position, such as "2-1.png" for x 2, y
                // 1, and is linked to its frame's location and entity ID.
                tileRecords.add(new TileRecord(x, y, tile.mapId(), x + "-" + y + ".png")
                        .withFrame(frame.getLocation(), frame.getUniqueId(), true));
            }
        }

        ArtworkRecord record = new ArtworkRecord(
                artworkId,
                player.getUniqueId(),
                player.getName(),
                Instant.now(),
                artwork.widthMaps(),
                artwork.heightMaps(),
                artwork.sourceWidth(),
                artwork.sourceHeight(),
                UrlHasher.sourceValue(rawUrl, plugin.settings().storeSourceUrl()),
                tileRecords
        );

        // The save runs on the worker pool, and the success message goes out at once without
        // waiting for it to finish.
        plugin.imageStore().saveAsync(plugin.workerPool(), record, artwork);
        player.sendMessage(Component.text(
                "Placed image as " + artwork.widthMaps() + "x" + artwork.heightMaps() + " map art. ID: " + shortId(artworkId),
                NamedTextColor.GREEN
        ));
    }

    /**
     * The loaded-chunk scan runs here on the calling thread before the stats job starts, and its
     * count is carried into the report. Only the stats calculation moves to the worker pool.
     */
    private void stats(CommandSender sender) {
        if (!sender.hasPermission("ruinedimage.stats")) {
            sender.sendMessage(Component.text("You do not have permission to view RuinedImage stats.", NamedTextColor.RED));
            return;
        }

        int updatedChunks = plugin.imageStore().scanLoadedChunks();
        sender.sendMessage(Component.text("Calculating RuinedImage stats...", NamedTextColor.GRAY));

        try {
            // The unavailable runnable is empty because this job holds no counters that need
            // releasing.
            CompletableFuture.supplyAsync(() -> plugin.imageStore().stats(), plugin.workerPool())
                    .whenComplete((stats, throwable) -> completeOnMainThread(() -> {
                        if (throwable != null) {
                            sender.sendMessage(Component.text("Could not calculate stats. Check the server log.", NamedTextColor.RED));
                            plugin.getLogger().log(Level.WARNING, "Could not calculate RuinedImage stats", throwable);
                            return;
                        }
                        showStats(sender, stats, updatedChunks);
                    }, () -> {
                    }));
        } catch (RejectedExecutionException exception) {
            sender.sendMessage(Component.text("The plugin is stopping, so stats are unavailable.", NamedTextColor.RED));
        }
    }

    /**
     * The saved-file lines appear only when artwork saving is enabled; the running import count is
     * read at display time, not when the stats job started.
     */
    private void showStats(CommandSender sender, ArtworkStats stats, int updatedChunks) {
        sender.sendMessage(Component.text("RuinedImage stats", NamedTextColor.AQUA));
        sender.sendMessage(Component.text("Pictures in loaded or previously verified chunks: " + stats.picturesInWorld(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Tracked map tiles still in frames: " + stats.activeTiles() + "/" + stats.totalTiles(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Artwork records: " + stats.records() + " (" + stats.orphanedRecords() + " have no tracked frames)", NamedTextColor.GRAY));

        if (plugin.settings().saveArtwork()) {
            sender.sendMessage(Component.text("Saved PNG tiles: " + stats.storedFiles() + " (" + stats.missingFiles() + " missing)", NamedTextColor.GRAY));
            sender.sendMessage(Component.text("Saved artwork disk use: " + formatBytes(stats.storedBytes()), NamedTextColor.GRAY));
        } else {
            sender.sendMessage(Component.text("Saved artwork: disabled in config", NamedTextColor.GRAY));
        }

        sender.sendMessage(Component.text("Running imports: " + runningJobs.get(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("This check corrected tracking in " + updatedChunks + " loaded chunk(s).", NamedTextColor.DARK_GRAY));
        sender.sendMessage(Component.text("Automatic cleanup: " + (plugin.settings().cleanup().enabled() ? "enabled" : "disabled"), NamedTextColor.DARK_GRAY));
    }

    /**
     * Page numbers start at 1; a page past the end is clamped to the last page instead of showing
     * an empty list.
     */
    private void list(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission("ruinedimage.manage")) {
            sender.sendMessage(Component.text("You do not have permission to list RuinedImage artwork.", NamedTextColor.RED));
            return;
        }

        int page;
        try {
            page = args.length >= 2 ? parsePositiveInt(args[1], "Page") : 1;
        } catch (IllegalArgumentException exception) {
            sender.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            return;
        }

        // The store snapshot is copied into a new list before sorting, newest first by creation
        // time.
        List<ArtworkRecord> records = new ArrayList<>(plugin.imageStore().snapshotRecords());
        records.sort(Comparator.comparing(ArtworkRecord::createdAt).reversed());

        if (records.isEmpty()) {
            sender.sendMessage(Component.text("No RuinedImage artwork records exist yet.", NamedTextColor.YELLOW));
            return;
        }

        // For example, 17 records give ceil(17 / 8.0) = 3 pages; asking for page 5 clamps to 3, so
        // start is 16 and end is 17, showing one record.
        int totalPages = Math.max(1, (int) Math.ceil(records.size() / (double) LIST_PAGE_SIZE));
        page = Math.min(page, totalPages);
        int start = (page - 1) * LIST_PAGE_SIZE;
        int end = Math.min(records.size(), start + LIST_PAGE_SIZE);

        sender.sendMessage(Component.text("RuinedImage artwork page " + page + "/" + totalPages, NamedTextColor.AQUA));

        for (int i = start; i < end; i++) {
            ArtworkRecord record = records.get(i);
            sender.sendMessage(Component.text(
                    shortId(record.id())
                            + " - " + record.ownerName()
                            + " - " + record.width() + "x" + record.height()
                            + " - active " + record.activeTileCount() + "/" + record.tileCount()
                            + " - " + formatInstant(record.createdAt()),
                    NamedTextColor.GRAY
            ));
        }

        sender.sendMessage(Component.text("Use /" + label + " info <id> for details.", NamedTextColor.DARK_GRAY));
    }

    /**
     * The ID argument may be a full ID or a unique prefix, resolved by findRecordOrTell.
     */
    private void info(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission("ruinedimage.manage")) {
            sender.sendMessage(Component.text("You do not have permission to inspect RuinedImage artwork.", NamedTextColor.RED));
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /" + label + " info <artwork-id>", NamedTextColor.YELLOW));
            return;
        }

        ArtworkRecord record = findRecordOrTell(sender, args[1]);
        if (record == null) {
            return;
        }

        sender.sendMessage(Component.text("Artwork " + shortId(record.id()), NamedTextColor.AQUA));
        sender.sendMessage(Component.text("Full ID: " + record.id(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Owner: " + record.ownerName() + " (" + record.owner() + ")", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Size: " + record.width() + "x" + record.height() + " maps, " + record.tileCount() + " tile(s)", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("In world: " + (record.hasActiveTiles() ? "yes" : "no") + " - active " + record.activeTileCount() + "/" + record.tileCount(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Created: " + formatInstant(record.createdAt()), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Last seen: " + formatInstant(record.lastSeenAt()), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Source: " + sourceSummary(record.source()), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Manage: /" + label + " purge " + shortId(record.id()) + " confirm", NamedTextColor.DARK_GRAY));
    }

    /**
     * Preview calls cleanup with dry run set and run deletes. The loaded-chunk scan runs first on
     * the calling thread so tracking is current before the worker applies the cleanup rules.
     */
    private void cleanup(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission("ruinedimage.cleanup")) {
            sender.sendMessage(Component.text("You do not have permission to run RuinedImage cleanup.", NamedTextColor.RED));
            return;
        }

        if (args.length < 2 || (!args[1].equalsIgnoreCase("preview") && !args[1].equalsIgnoreCase("run"))) {
            sender.sendMessage(Component.text("Usage: /" + label + " cleanup preview|run", NamedTextColor.YELLOW));
            return;
        }

        boolean dryRun = args[1].equalsIgnoreCase("preview");
        int updatedChunks = plugin.imageStore().scanLoadedChunks();
        if (updatedChunks > 0) {
            sender.sendMessage(Component.text("Loaded chunk scan updated " + updatedChunks + " chunk(s).", NamedTextColor.DARK_GRAY));
        }
        sender.sendMessage(Component.text(dryRun ? "Checking what cleanup would delete..." : "Running cleanup...", NamedTextColor.GRAY));

        try {
            CompletableFuture.supplyAsync(() -> plugin.imageStore().cleanup(dryRun), plugin.workerPool())
                    .whenComplete((report, throwable) -> completeOnMainThread(() -> {
                        if (throwable != null) {
                            sender.sendMessage(Component.text("Cleanup failed. Check the server log.", NamedTextColor.RED));
                            plugin.getLogger().log(Level.WARNING, "RuinedImage cleanup failed", throwable);
                            return;
                        }
                        showCleanupReport(sender, report);
                    }, () -> {
                    }));
        } catch (RejectedExecutionException exception) {
            sender.sendMessage(Component.text("The plugin is stopping, so cleanup cannot start.", NamedTextColor.RED));
        }
    }

    /**
     * Purging takes two steps: without the literal "confirm" it only prints the confirming
     * command. With it, the store's purge runs on the calling thread.
     */
    private void purge(CommandSender sender, String label, String[] args) {
        if (!sender.hasPermission("ruinedimage.manage")) {
            sender.sendMessage(Component.text("You do not have permission to purge RuinedImage artwork.", NamedTextColor.RED));
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /" + label + " purge <artwork-id> confirm", NamedTextColor.YELLOW));
            return;
        }

        ArtworkRecord record = findRecordOrTell(sender, args[1]);
        if (record == null) {
            return;
        }

        if (args.length < 3 || !args[2].equalsIgnoreCase("confirm")) {
            sender.sendMessage(Component.text("This removes the saved files and loaded item frames.", NamedTextColor.YELLOW));
            sender.sendMessage(Component.text("Confirm with /" + label + " purge " + shortId(record.id()) + " confirm", NamedTextColor.YELLOW));
            return;
        }

        try {
            // A false result means the record disappeared between the lookup above and this call.
            if (plugin.imageStore().purge(record.id())) {
                sender.sendMessage(Component.text("Purged artwork " + shortId(record.id()) + ".", NamedTextColor.GREEN));
            } else {
                sender.sendMessage(Component.text("That artwork no longer exists.", NamedTextColor.YELLOW));
            }
        } catch (IOException exception) {
            sender.sendMessage(Component.text("Could not purge that artwork. Check the server log.", NamedTextColor.RED));
            plugin.getLogger().log(Level.WARNING, "Could not purge artwork " + record.id(), exception);
        }
    }

    /**
     * Runs the same loaded-chunk scan used by stats and cleanup, on its own, and reports how many
     * chunks it changed.
     */
    private void scan(CommandSender sender) {
        if (!sender.hasPermission("ruinedimage.stats")) {
            sender.sendMessage(Component.text("You do not have permission to scan RuinedImage artwork.", NamedTextColor.RED));
            return;
        }

        int changed = plugin.imageStore().scanLoadedChunks();
        sender.sendMessage(Component.text("Scanned loaded chunks. Updated " + changed + " chunk(s).", NamedTextColor.GREEN));
    }

    /**
     * Only settings are reloaded; running job counts and stored cooldowns are kept, and new limits
     * apply from the next reservation on.
     */
    private void reload(CommandSender sender) {
        if (!sender.hasPermission("ruinedimage.reload")) {
            sender.sendMessage(Component.text("You do not have permission to reload RuinedImage.", NamedTextColor.RED));
            return;
        }

        plugin.reloadLocalSettings();
        sender.sendMessage(Component.text(
                "RuinedImage config reloaded. Automatic cleanup is "
                        + (plugin.settings().cleanup().enabled() ? "enabled." : "disabled."),
                NamedTextColor.GREEN
        ));
    }

    /**
     * The summary is yellow when nothing matched and green otherwise. At most 8 detail lines
     * follow, so 11 lines show 8 plus "And 3 more."
     */
    private void showCleanupReport(CommandSender sender, CleanupReport report) {
        String summary = report.dryRun()
                ? "Cleanup preview: " + report.matchedRecords() + " matching record(s), " + formatBytes(report.bytesMatched()) + " would be freed."
                : "Cleanup complete: " + report.deletedRecords() + "/" + report.matchedRecords()
                + " matching record(s) deleted, " + formatBytes(report.bytesDeleted()) + " freed.";
        sender.sendMessage(Component.text(summary, report.matchedRecords() == 0 ? NamedTextColor.YELLOW : NamedTextColor.GREEN));
        sender.sendMessage(Component.text("Scanned " + report.scannedRecords() + " stored record(s).", NamedTextColor.DARK_GRAY));

        if (report.lines().isEmpty()) {
            sender.sendMessage(Component.text("Nothing matched the cleanup rules.", NamedTextColor.GRAY));
            return;
        }

        int shown = Math.min(8, report.lines().size());
        for (int i = 0; i < shown; i++) {
            sender.sendMessage(Component.text(report.lines().get(i), NamedTextColor.GRAY));
        }
        if (report.lines().size() > shown) {
            sender.sendMessage(Component.text("And " + (report.lines().size() - shown) + " more.", NamedTextColor.DARK_GRAY));
        }
    }

    /**
     * An exact case-insensitive match returns at once, even if other IDs also start with the
     * input; otherwise the input must be the prefix of exactly one ID. With a single record, any
     * prefix of its ID selects it.
     */
    private ArtworkRecord findRecordOrTell(CommandSender sender, String input) {
        List<ArtworkRecord> matches = new ArrayList<>();
        for (ArtworkRecord record : plugin.imageStore().snapshotRecords()) {
            if (record.id().equalsIgnoreCase(input)) {
                return record;
            }
            if (record.id().toLowerCase(Locale.ROOT).startsWith(input.toLowerCase(Locale.ROOT))) {
                matches.add(record);
            }
        }

        if (matches.isEmpty()) {
            sender.sendMessage(Component.text("No artwork matches '" + input + "'.", NamedTextColor.RED));
            return null;
        }

        if (matches.size() > 1) {
            sender.sendMessage(Component.text("That ID is ambiguous. Type more of the artwork ID.", NamedTextColor.RED));
            return null;
        }

        return matches.get(0);
    }

    /**
     * Missing sizes fall back to the configured defaults. "3x2" gives width 3 and height 2, "3"
     * gives width 3 with the default height, and "3 2" gives 3 by 2. The split limit of 2 sends
     * "3x2x1" to the height parse as "2x1", which fails, and "3x" fails on the empty height.
     */
    private Dimensions parseDimensions(String[] args, PluginSettings settings) {
        int width = settings.defaultWidth();
        int height = settings.defaultHeight();

        if (args.length >= 3) {
            // Lowercasing lets "3X2" split the same way as "3x2".
            String size = args[2].toLowerCase(Locale.ROOT);
            if (size.contains("x")) {
                String[] split = size.split("x", 2);
                width = parsePositiveInt(split[0], "Width");
                height = parsePositiveInt(split[1], "Height");
            } else {
                width = parsePositiveInt(args[2], "Width");
                if (args.length >= 4) {
                    height = parsePositiveInt(args[3], "Height");
                }
            }
        }

        return new Dimensions(width, height);
    }

    /**
     * Zero, negatives, non-numbers and values beyond int range all end in the same
     * IllegalArgumentException, whose message is shown to the player; throwing
     * NumberFormatException for values below 1 sends them down the same catch.
     */
    private int parsePositiveInt(String value, String label) {
        try {
            int parsed = Integer.parseInt(value);
            if (parsed < 1) {
                throw new NumberFormatException();
            }
            return parsed;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(label + " must be a positive number.");
        }
    }

    /**
     * Each counter is incremented first and rolled back if over its limit, so the check and the
     * claim happen in one atomic step. The global cap is checked first, and a per-player refusal
     * rolls back both counters.
     */
    private boolean reserveJob(Player player, boolean bypass) {
        if (runningJobs.incrementAndGet() > plugin.settings().maxGlobalJobs()) {
            runningJobs.decrementAndGet();
            player.sendMessage(Component.text("The server is already importing too many images. Try again soon.", NamedTextColor.RED));
            return false;
        }

        if (!bypass) {
            AtomicInteger jobs = playerJobs.computeIfAbsent(player.getUniqueId(), ignored -> new AtomicInteger());
            if (jobs.incrementAndGet() > plugin.settings().maxJobsPerPlayer()) {
                jobs.decrementAndGet();
                runningJobs.decrementAndGet();
                player.sendMessage(Component.text("You already have an image import running.", NamedTextColor.RED));
                return false;
            }
        }

        return true;
    }

    /**
     * Must be given the same bypass flag as the matching reserveJob so the per-player count is
     * only lowered when it was raised. The global count never drops below zero, and a player's
     * entry is removed once it reaches zero.
     */
    private void releaseJob(Player player, boolean bypass) {
        runningJobs.updateAndGet(value -> Math.max(0, value - 1));
        if (!bypass) {
            AtomicInteger jobs = playerJobs.get(player.getUniqueId());
            if (jobs != null && jobs.decrementAndGet() <= 0) {
                playerJobs.remove(player.getUniqueId());
            }
        }
    }

    /**
     * A passing check records the next allowed time at once, so the cooldown runs from the start
     * of an import, not its end. Seconds left round up: 1,500 ms left gives (1500 + 999) / 1000 =
     * 2, and the max keeps the message from ever saying 0s.
     */
    private boolean cooldownReady(Player player) {
        int cooldownSeconds = plugin.settings().cooldownSeconds();
        if (cooldownSeconds <= 0) {
            return true;
        }

        long now = System.currentTimeMillis();
        // Expired entries are pruned only once the map holds more than 1024 players, which keeps
        // the cost off ordinary calls.
        if (cooldowns.size() > 1024) {
            cooldowns.entrySet().removeIf(entry -> entry.getValue() <= now);
        }

        long readyAt = cooldowns.getOrDefault(player.getUniqueId(), 0L);

        if (readyAt > now) {
            long seconds = Math.max(1L, (readyAt - now + 999L) / 1000L);
            player.sendMessage(Component.text("Wait " + seconds + "s before importing another image.", NamedTextColor.RED));
            return false;
        }

        cooldowns.put(player.getUniqueId(), now + cooldownSeconds * 1000L);
        return true;
    }

    /**
     * Player commands are always listed; each admin group appears only for senders holding its
     * permission, under a header shown when they hold any of them.
     */
    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage(Component.text("RuinedImage", NamedTextColor.AQUA));
        sender.sendMessage(Component.text("/" + label + " <url> [width] [height]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("/" + label + " place <url> [width] [height]", NamedTextColor.DARK_GRAY));
        sender.sendMessage(Component.text("Look at the upper-left block of a flat wall before placing.", NamedTextColor.GRAY));

        if (hasAnyAdminPermission(sender)) {
            sender.sendMessage(Component.text("Admin commands", NamedTextColor.AQUA));
            if (sender.hasPermission("ruinedimage.stats")) {
                sender.sendMessage(Component.text("/" + label + " stats", NamedTextColor.GRAY));
                sender.sendMessage(Component.text("/" + label + " scan", NamedTextColor.DARK_GRAY));
            }
            if (sender.hasPermission("ruinedimage.manage")) {
                sender.sendMessage(Component.text("/" + label + " list [page]", NamedTextColor.GRAY));
                sender.sendMessage(Component.text("/" + label + " info <id>", NamedTextColor.GRAY));
                sender.sendMessage(Component.text("/" + label + " purge <id> confirm", NamedTextColor.DARK_GRAY));
            }
            if (sender.hasPermission("ruinedimage.cleanup")) {
                sender.sendMessage(Component.text("/" + label + " cleanup preview|run", NamedTextColor.GRAY));
            }
            if (sender.hasPermission("ruinedimage.reload")) {
                sender.sendMessage(Component.text("/" + label + " reload", NamedTextColor.DARK_GRAY));
            }
        }
    }

    private boolean hasAnyAdminPermission(CommandSender sender) {
        return sender.hasPermission("ruinedimage.stats")
                || sender.hasPermission("ruinedimage.manage")
                || sender.hasPermission("ruinedimage.cleanup")
                || sender.hasPermission("ruinedimage.reload");
    }

    private boolean looksLikeUrl(String value) {
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    /**
     * Walks the cause chain to the first ImageDownloadException and shows its message to the
     * player. Any other failure, or one with no message, is logged with its full stack trace and
     * gets a generic reply.
     */
    private String importError(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && !(current instanceof ImageDownloadException)) {
            current = current.getCause();
        }
        if (current instanceof ImageDownloadException && current.getMessage() != null) {
            return current.getMessage();
        }
        plugin.getLogger().log(Level.WARNING, "Unexpected image import failure", throwable);
        return "Could not import that image. Check the server log.";
    }

    /**
     * Bukkit throws IllegalPluginAccessException when a disabled plugin schedules a task; the
     * isEnabled check covers the usual case and the catch covers a disable that happens between
     * the check and the call. In both cases pluginUnavailable runs on the calling thread.
     */
    private void completeOnMainThread(Runnable task, Runnable pluginUnavailable) {
        if (!plugin.isEnabled()) {
            pluginUnavailable.run();
            return;
        }
        try {
            plugin.getServer().getScheduler().runTask(plugin, task);
        } catch (IllegalPluginAccessException exception) {
            pluginUnavailable.run();
        }
    }

    /**
     * Shows the first 8 characters; for a random UUID string that is the first hex group.
     */
    private String shortId(String id) {
        return id.length() <= 8 ? id : id.substring(0, 8);
    }

    /**
     * Blank, null and the "not-stored" marker all read as not stored. A value starting with
     * "sha256:" is cut to 19 characters, the 7-character prefix plus 12 more.
     */
    private String sourceSummary(String source) {
        if (source == null || source.isBlank() || source.equals("not-stored")) {
            return "not stored";
        }
        if (source.startsWith("sha256:")) {
            return "hidden URL hash " + source.substring(0, Math.min(source.length(), 19));
        }
        return source;
    }

    /**
     * A null or epoch instant prints as unknown.
     */
    private String formatInstant(Instant instant) {
        if (instant == null || instant.equals(Instant.EPOCH)) {
            return "unknown";
        }
        return TIME_FORMAT.format(instant);
    }

    /**
     * Uses 1024-based units and stops at MiB: 1,536 bytes gives "1.5 KiB" and 5,242,880 gives "5.0
     * MiB", while larger sizes stay in MiB.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kib = bytes / 1024.0;
        if (kib < 1024) {
            return String.format(Locale.ROOT, "%.1f KiB", kib);
        }
        return String.format(Locale.ROOT, "%.1f MiB", kib / 1024.0);
    }

    /**
     * Admin words are offered only with the matching permission. In the bare-URL form the size
     * arguments sit one position earlier than after place. Returning an empty list instead of null
     * keeps Bukkit from suggesting player names.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> values = new ArrayList<>();
            values.add("help");
            values.add("place");
            if (sender.hasPermission("ruinedimage.stats")) {
                values.add("stats");
                values.add("scan");
            }
            if (sender.hasPermission("ruinedimage.manage")) {
                values.add("list");
                values.add("info");
                values.add("purge");
            }
            if (sender.hasPermission("ruinedimage.cleanup")) {
                values.add("cleanup");
            }
            if (sender.hasPermission("ruinedimage.reload")) {
                values.add("reload");
            }
            return filter(values, args[0]);
        }

        String first = args[0].toLowerCase(Locale.ROOT);
        if (first.equals("cleanup") && args.length == 2 && sender.hasPermission("ruinedimage.cleanup")) {
            return filter(List.of("preview", "run"), args[1]);
        }

        if ((first.equals("info") || first.equals("purge")) && args.length == 2 && sender.hasPermission("ruinedimage.manage")) {
            return filter(artworkIdSuggestions(), args[1]);
        }

        if (first.equals("purge") && args.length == 3 && sender.hasPermission("ruinedimage.manage")) {
            return filter(List.of("confirm"), args[2]);
        }

        if (first.equals("list") && args.length == 2 && sender.hasPermission("ruinedimage.manage")) {
            // Only page 1 is suggested, since the page count is not computed here.
            return filter(List.of("1"), args[1]);
        }

        if (first.equals("place") && args.length == 3) {
            return dimensionSuggestions(args[2]);
        }

        if (first.equals("place") && args.length == 4) {
            return heightSuggestions(args[3]);
        }

        if (looksLikeUrl(args[0]) && args.length == 2) {
            return dimensionSuggestions(args[1]);
        }

        if (looksLikeUrl(args[0]) && args.length == 3) {
            return heightSuggestions(args[2]);
        }

        return List.of();
    }

    /**
     * Offers both single widths and WxH pairs, since the third argument can be either.
     */
    private List<String> dimensionSuggestions(String token) {
        return filter(List.of("1", "2", "3", "2x2", "3x2", "4x3"), token);
    }

    private List<String> heightSuggestions(String token) {
        return filter(List.of("1", "2", "3", "4", "5"), token);
    }

    /**
     * Offers full artwork IDs even though commands also accept unique prefixes.
     */
    private List<String> artworkIdSuggestions() {
        List<String> values = new ArrayList<>();
        for (String id : plugin.imageStore().artworkIds()) {
            values.add(id);
        }
        return values;
    }

    /**
     * Keeps values that start with the typed token, ignoring case; an empty token keeps every
     * value.
     */
    private List<String> filter(List<String> values, String token) {
        String lower = token.toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                filtered.add(value);
            }
        }
        return filtered;
    }

    /**
     * Width and height in maps, both at least 1 when built by parseDimensions.
     */
    private record Dimensions(int width, int height) {
    }
}
