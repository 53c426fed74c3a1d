/*
 * End-to-end tests of the plugin's features, each on a fresh server in its own folder. A test
 * starts the server, places pictures from the loopback server through the base class helpers, then
 * changes the world by commands, direct events or entity removal. It then checks command answers,
 * world entities, map images, saved tiles and artworks.yml. Because downloads and file writes run
 * on worker threads, results are awaited by ticking until they appear rather than read at once.
 */
package me.rique.ruinedimage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import paperstandin.StandInServer;

/** One test for each job in jobs.md, through the stand-in server as an admin and Steve use it. */
class RuinedImageJobsTest extends PluginTestBase {

    @Test
    void startsWithConfigAndWebpAndUnregistersReadersAtStop() throws Exception {
        // The server is started directly, without writeConfig, so the plugin writes its own
        // default config, which must equal the bundled file byte for byte.
        server = StandInServer.start(folder);
        awaitLog("RuinedImage enabled on Paper stand-in");
        assertArrayEquals(resource("config.yml"), Files.readAllBytes(folder.resolve("plugins/RuinedImage/config.yml")));
        // A WebP reader is registered while the plugin runs, and must be gone once the server
        // stops.
        assertTrue(ImageIO.getImageReadersByFormatName("webp").hasNext());

        server.stop();
        assertTrue(server.log().stream().anyMatch(line -> line.matches("\\[RuinedImage] Unregistered \\d+ ImageIO provider\\(s\\)\\.")));
        assertFalse(ImageIO.getImageReadersByFormatName("webp").hasNext());
        // Cleared so stopServer does not stop this server a second time.
        server = null;
    }

    @Test
    void helpShowsAdminLinesOnlyWithTheirPermission() throws Exception {
        start();
        // Without arguments the player gets four lines of help, and asking for help shows no admin
        // section without the permission.
        assertEquals(4, player("image").size());
        assertFalse(player("image help").contains("Admin commands"));
        assertTrue(console("image help").containsAll(List.of("Admin commands", "/image stats", "/image cleanup preview|run")));
    }

    @Test
    void placesPictureOnFramesChargesFramesAndSavesTiles() throws Exception {
        // With survival cost on, a 2x2 picture takes four of the sixteen frames, leaving exactly
        // twelve: at least 12 but not 13.
        start("survival-cost.enabled", true);
        console("give Steve item_frame 16");

        String id = placed(url("/pic.png") + " 2 2");

        assertEquals(4, frames().size());
        assertTrue(steve.getInventory().containsAtLeast(new ItemStack(Material.ITEM_FRAME), 12));
        assertFalse(steve.getInventory().containsAtLeast(new ItemStack(Material.ITEM_FRAME), 13));
        // One tick sends the maps to the player, which writes their PNG files.
        tick(1);
        // Map ids follow the tiles row by row: red, green on top, then blue, yellow. Each map
        // holds one 128-pixel quarter of the 256-pixel picture, so 64,64 is its centre; tile 1-1
        // is the bottom-right, yellow, map 3.
        int[] quarters = {RED, GREEN, BLUE, YELLOW};
        for (int mapId = 0; mapId < 4; mapId++) {
            assertEquals(quarters[mapId], rgb(map(mapId), 64, 64));
            assertTrue(Bukkit.getMap(mapId).isLocked());
        }
        assertEquals(YELLOW, rgb(tile(id, "1-1.png"), 64, 64));
        String record = "artworks." + artworkFolder(id).getFileName();
        // artworks.yml is written in the background, so the test waits for the tile's map id to
        // appear.
        until(() -> artworks().getInt(record + ".tiles.1-1.map-id", -1) == 3, "artworks.yml");
        assertEquals("Steve", artworks().getString(record + ".owner-name"));
    }

    @Test
    void savesTheTilesWhenAFrameBreaksWhileTheWorkersAreBusy() throws Exception {
        // Global jobs start at 2, then are raised to 3 jobs globally and per player so three
        // imports can run at once. The two /held downloads block their workers until countDown,
        // while the pic.png import finishes and a frame then breaks; the tile must still be saved.
        start("limits.max-global-jobs", 2);
        reconfigure("limits.max-global-jobs", 3, "limits.max-jobs-per-player", 3);
        player("image " + url("/pic.png") + " 2x2");
        player("image " + url("/held"));
        player("image " + url("/held"));
        String answer = await(steve.messages(), message -> message.startsWith("Placed image as"));
        console("setblock 0 67 0 air");
        // Releases the held requests; the latch stays open for the rest of the class.
        held.countDown();

        assertEquals(YELLOW, rgb(tile(idIn(answer), "1-1.png"), 64, 64));
    }

    @Test
    void statsCountRecordsTilesAndFiles() throws Exception {
        start();
        String id = placed(url("/pic.png") + " 2x2");
        tile(id, "1-1.png");
        // Breaking the wall block at 0 67 0 drops one of the four frames, so 3 of 4 remain.
        console("setblock 0 67 0 air");

        List<String> stats = console("image stats");
        // Stats finish in the background; waiting for the cleanup line means the earlier lines are
        // already present.
        await(stats, line -> line.startsWith("Automatic cleanup"));
        assertTrue(stats.contains("Tracked map tiles still in frames: 3/4"), stats.toString());
        assertTrue(stats.contains("Artwork records: 1 (0 have no tracked frames)"));
        assertTrue(stats.contains("Saved PNG tiles: 4 (0 missing)"));
        // The player lacks the admin permission.
        assertTrue(player("image stats").getFirst().startsWith("You do not have permission"));
    }

    @Test
    void listsArtworkByPage() throws Exception {
        start();
        // The explicit place subcommand works like the short form; 1 gives a 1x1 picture.
        String id = placed("place " + url("/pic.png") + " 1");

        List<String> list = console("image list");
        assertEquals("RuinedImage artwork page 1/1", list.getFirst());
        assertTrue(list.get(1).startsWith(id + " - Steve - 1x1 - active 1/1 - "), list.get(1));
        // A page that is not a number is refused.
        assertEquals("Page must be a positive number.", console("image list x").getFirst());
    }

    @Test
    void infoShowsTheArtworkWithItsUrlHidden() throws Exception {
        start();
        String id = placed(url("/pic.png") + " 1");

        // A four-character prefix of the short id is enough to find the artwork.
        List<String> info = console("image info " + id.substring(0, 4));
        assertEquals("Artwork " + id, info.getFirst());
        assertTrue(info.contains("Size: 1x1 maps, 1 tile(s)"));
        // The first 19 characters are the "sha256:" prefix plus 12 hex digits of the URL's hash,
        // since storing the URL is off by default.
        assertTrue(info.contains("Source: hidden URL hash " + UrlHasher.sourceValue(url("/pic.png"), false).substring(0, 19)));
        assertEquals("No artwork matches 'zz'.", console("image info zz").getFirst());
    }

    @Test
    void cleanupPreviewsThenDeletesArtworkWithoutFrames() throws Exception {
        // A minimum age of 0 lets a fresh artwork qualify for cleanup.
        start("cleanup.minimum-age-minutes", 0);
        String id = placed(url("/pic.png") + " 1");
        tile(id, "0-0.png");
        console("setblock 0 67 0 air");

        List<String> preview = console("image cleanup preview");
        await(preview, line -> line.startsWith("Would delete"));
        assertTrue(preview.contains("Would delete " + id + " - no tracked item frames are left in the world"));
        // A preview deletes nothing; the tile folder stays.
        assertTrue(Files.exists(artworkFolder(id)));

        List<String> run = console("image cleanup run");
        await(run, line -> line.startsWith("Cleanup complete: 1/1 matching record(s) deleted"));
        // Deleting the last artwork removes the whole artworks folder, not only its own subfolder.
        assertFalse(Files.exists(folder.resolve("plugins/RuinedImage/artworks")));
        assertEquals("No RuinedImage artwork records exist yet.", console("image list").getFirst());
    }

    @Test
    void purgeNeedsConfirmThenRemovesFilesRecordAndFrames() throws Exception {
        start();
        String id = placed(url("/pic.png") + " 2x1");
        tile(id, "1-0.png");

        // Without confirm, purge only prompts, on its second line, and leaves both frames in
        // place.
        assertEquals("Confirm with /image purge " + id + " confirm", console("image purge " + id).get(1));
        assertEquals(2, frames().size());

        assertEquals("Purged artwork " + id + ".", console("image purge " + id + " confirm").getFirst());
        assertEquals(0, frames().size());
        assertFalse(Files.exists(folder.resolve("plugins/RuinedImage/artworks")));
        // The artworks section is gone from artworks.yml once its last record is purged.
        assertFalse(artworks().getKeys(false).contains("artworks"));
    }

    @Test
    void scanFindsBrokenFrameThatIsStillThere() throws Exception {
        start();
        String id = placed(url("/pic.png") + " 2x2");
        // Firing the break event by hand marks the frame broken while the entity stays in the
        // world, so active drops to 3/4 until a scan finds it again.
        new HangingBreakEvent(frames().getFirst(), HangingBreakEvent.RemoveCause.PHYSICS).callEvent();
        assertEquals("3/4", active(id));

        assertEquals("Scanned loaded chunks. Updated 1 chunk(s).", console("image scan").getFirst());
        assertEquals("4/4", active(id));
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        start();
        // Writing the file alone changes nothing; the new width limit of 1 applies only after
        // /image reload.
        writeConfig("cleanup.enabled", true, "placement.max-width", 1);

        assertEquals("RuinedImage config reloaded. Automatic cleanup is enabled.", console("image reload").getFirst());
        assertEquals("That size is above the server limit.", place(url("/pic.png") + " 2x1"));
    }

    @Test
    void tabCompletesByPermission() throws Exception {
        start();
        String id = placed(url("/pic.png") + " 1");
        String full = artworkFolder(id).getFileName().toString();

        // The player sees only help and place; the console also gets the admin subcommands. purge
        // completes a short id to the full record name, and a size argument "2" is offered as 2 or
        // 2x2.
        assertEquals(List.of("help", "place"), server.complete(steve, "image "));
        assertEquals(List.of("stats", "scan"), server.complete(server.console(), "image s"));
        assertEquals(List.of("preview", "run"), server.complete(server.console(), "image cleanup "));
        assertEquals(List.of(full), server.complete(server.console(), "image purge " + id));
        assertEquals(List.of("2", "2x2"), server.complete(steve, "image " + url("/pic.png") + " 2"));
    }

    @Test
    void tracksFramesThroughBreakRemovalAndChunkEvents() throws Exception {
        start();
        String id = placed(url("/pic.png") + " 2x2");
        tick(20);
        // Breaking the wall block drops one frame, so 3 of 4 stay active.
        console("setblock 0 67 0 air");
        assertEquals("3/4", active(id));
        List<ItemFrame> frames = frames();

        // remove is noticed at once: 2/4.
        frames.get(0).remove();
        assertEquals("2/4", active(id));
        tick(1);
        // removeEntity fires no event of its own; the chunk load event makes the plugin check that
        // chunk and find the frame missing.
        server.world().removeEntity(frames.get(1));
        new ChunkLoadEvent(frames.get(1).getChunk()).callEvent();
        tick(1);
        assertEquals("1/4", active(id));
        server.world().removeEntity(frames.get(2));
        // Interacting with a frame that is no longer in the world also marks it inactive.
        new PlayerInteractEntityEvent(steve, frames.get(2)).callEvent();
        tick(1);
        assertEquals("0/4", active(id));

        // Loading the two removed frames back counts them as active again: 2/4.
        new EntitiesLoadEvent(frames.get(1).getChunk(), List.of(frames.get(1), frames.get(2))).callEvent();
        assertEquals("2/4", active(id));
        String tile = "artworks." + artworkFolder(id).getFileName() + ".tiles.0-1";
        // Tile 0-1, the second row, is saved as active at block y 66, one below the wall block at
        // 67.
        until(() -> artworks().getBoolean(tile + ".active", false) && artworks().getInt(tile + ".block-y", 0) == 66,
                "tile 0-1 saved active at y 66");
    }

    @Test
    void sendsAtMostEightMapsATickToTheTrackingPlayer() throws Exception {
        start();
        placed(url("/pic.png") + " 3x3");
        // Nothing is written before the first tick; then 8 of the 9 maps are sent, and the ninth
        // on the next tick.
        assertFalse(Files.exists(folder.resolve("maps")));

        tick(1);
        try (var maps = Files.list(folder.resolve("maps"))) {
            assertEquals(8, maps.count());
        }
        tick(1);
        try (var maps = Files.list(folder.resolve("maps"))) {
            assertEquals(9, maps.count());
        }
    }

    @Test
    void restoresSavedPicturesOnReloadAndRecreatesMissingMapsOnStart() throws Exception {
        start();
        String id = placed(url("/pic.png") + " 2x2");
        tile(id, "1-1.png");

        // A server reload restores a renderer on each of the four maps from the saved tiles.
        console("reload");
        awaitLog("Restored 4 map renderer(s) across 1 artwork record(s).");
        assertEquals(1, Bukkit.getMap(3).getRenderers().size());

        // A restart keeps no maps, so map 3 has to be recreated from the saved record.
        restart();
        awaitLog("Recreated missing map 3 for artwork " + artworkFolder(id).getFileName() + ".");
        awaitLog("Restored 4 map renderer(s) across 1 artwork record(s).");
        // Sending map 3 writes its image; yellow proves it was drawn from the saved tile 1-1.
        steve.sendMap(Bukkit.getMap(3));
        assertEquals(YELLOW, rgb(map(3), 64, 64));
        tick(20);
        // No frames exist after a restart, so once the plugin has looked, none of the four tiles
        // is active.
        assertEquals("0/4", active(id));
    }

    @Test
    void scheduledCleanupDeletesAfterItsFirstDelay() throws Exception {
        start("cleanup.enabled", true, "cleanup.run-on-startup", true, "cleanup.minimum-age-minutes", 0);
        String id = placed(url("/pic.png") + " 1");
        tile(id, "0-0.png");
        Path saved = artworkFolder(id);
        console("setblock 0 67 0 air");

        // After 1000 ticks the record is still listed, so the first scheduled run has not yet
        // happened.
        tick(1_000);
        assertEquals(3, console("image list").size());
        tick(200);
        // The cleanup's deletion runs off the tick thread, so the log is polled with plain sleeps
        // for up to about ten seconds.
        for (int wait = 0; wait < 1_000 && server.log().stream().noneMatch(line -> line.contains("Cleanup deleted 1 artwork record(s)")); wait++) {
            Thread.sleep(10L);
        }
        assertFalse(Files.exists(saved));
        assertEquals("No RuinedImage artwork records exist yet.", console("image list").getFirst());
    }
}
