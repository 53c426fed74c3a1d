/*
 * Tests of the rules behind each feature: size parsing and limits, placement checks, download
 * refusals, fit modes, cooldowns and job limits, frame costs, cleanup rules and the metadata read
 * back on start. Most tests place a picture, then break and restore the wall block at 0 67 0 so
 * the frame drops and the same spot is free again. Settings change through start, reconfigure or
 * by editing artworks.yml while the server is stopped, and each check compares the plugin's exact
 * answer text.
 */
package me.rique.ruinedimage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: sizes, refusals, rendering, limits, cost, cleanup rules and saved metadata. */
class RuinedImageRulesTest extends PluginTestBase {

    /**
     * Purges with confirm and asserts the success answer.
     */
    private void purge(String id) {
        assertEquals("Purged artwork " + id + ".", console("image purge " + id + " confirm").getFirst());
    }

    @Test
    void sizesAreParsedDefaultedAndLimited() throws Exception {
        start();
        // Two numbers mean width then height, so 2 3 gives six tiles.
        String tall = placed(url("/pic.png") + " 2 3");
        assertEquals("6/6", active(tall));
        purge(tall);
        // With no size the picture defaults to 1x1; the first 19 characters are "Placed image as
        // 1x1".
        assertEquals("Placed image as 1x1", place(url("/pic.png")).substring(0, 19));
        console("setblock 0 67 0 air");
        console("setblock 0 67 0 stone");

        // Zero width, a non-number height in WxH form and an extra argument are refused; width 6
        // is above the limit until the player is made operator.
        assertEquals("Width must be a positive number.", place(url("/pic.png") + " 0"));
        assertEquals("Height must be a positive number.", place(url("/pic.png") + " 2xabc"));
        assertEquals("Usage: /image <url> [width] [height]", place(url("/pic.png") + " 2x2 3"));
        assertEquals("That size is above the server limit.", place(url("/pic.png") + " 6"));
        console("op Steve");
        assertTrue(place(url("/pic.png") + " 6").startsWith("Placed image as 6x1"));
    }

    @Test
    void placementNeedsAClearWallInReach() throws Exception {
        start();
        // A block in front of the wall blocks the image space.
        console("setblock 1 66 1 stone");
        assertEquals("The image space needs to be clear.", place(url("/pic.png") + " 2x2"));
        console("setblock 1 66 1 air");
        // Removing part of the wall behind the second column leaves a tile without support.
        console("setblock 1 67 0 air");
        assertEquals("Every tile needs a solid block behind it.", place(url("/pic.png") + " 2x2"));
        console("setblock 1 67 0 stone");
        console("setblock 0 67 0 air");
        assertEquals("Only wall placement is supported. Look at a vertical wall.", place(url("/pic.png")));
        console("setblock 0 67 0 stone");

        placed(url("/pic.png"));
        assertEquals("There is already an item frame or painting in the way.", place(url("/pic.png")));
        // A reach of 2 blocks leaves the wall out of range.
        reconfigure("placement.max-distance", 2);
        assertEquals("Look at the upper-left block of a flat wall first.", place(url("/pic.png")));
    }

    @Test
    void downloadsAreRefusedWithTheDownloadersOwnMessages() throws Exception {
        start("network.allow-http", false);
        assertEquals("Only https image URLs are allowed.", place(url("/pic.png")));
        reconfigure("network.allow-http", true, "network.allow-private-addresses", false);
        assertEquals("That URL resolves to a private or local address.", place(url("/pic.png")));
        reconfigure("network.allow-private-addresses", true);
        assertEquals("The image server returned HTTP 404.", place(url("/missing.png")));
        assertEquals("Too many redirects.", place(url("/loop")));
        assertEquals("That image format is not supported. Server sent: text/plain. Supported formats are PNG, "
                + "JPG/JPEG/JFIF, GIF, BMP, WebP, and TIFF.", place(url("/note.txt")));
        int closedPort;
        // Binding port 0 and closing the socket frees a port with, most likely, no listener, so
        // the download cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("Could not download that image.", place("http://127.0.0.1:" + closedPort + "/pic.png"));
        // 1024 bytes is below note.txt's 2100, so the size refusal comes before any check of its
        // type.
        reconfigure("limits.max-download-bytes", 1_024);
        assertEquals("That file is too large.", place(url("/note.txt")));

        String id = placed(url("/pic.webp"));
        // The WebP decodes into a tile with red in its top-left quarter and yellow in its
        // bottom-right.
        assertEquals(RED, rgb(tile(id, "0-0.png"), 32, 32));
        assertEquals(YELLOW, rgb(tile(id, "0-0.png"), 96, 96));
    }

    @Test
    void fitModesContainCoverAndStretch() throws Exception {
        start();
        // Contain scales 256x128 by half to 128x64, centred with 32-pixel white margins above and
        // below, so y 10 is white. Columns become 16 wide: x 4 is red, the middle green.
        BufferedImage contain = tile(placed(url("/bands.png")), "0-0.png");
        assertEquals(WHITE, rgb(contain, 64, 10));
        assertEquals(RED, rgb(contain, 4, 64));
        assertEquals(GREEN, rgb(contain, 64, 64));

        console("setblock 0 67 0 air");
        console("setblock 0 67 0 stone");
        reconfigure("rendering.fit-mode", "cover");
        // Cover scales to the full height, 256x128, and keeps the middle 128 columns, x 64 to 191,
        // all green.
        BufferedImage cover = tile(placed(url("/bands.png")), "0-0.png");
        assertEquals(GREEN, rgb(cover, 4, 4));
        assertEquals(GREEN, rgb(cover, 123, 123));

        console("setblock 0 67 0 air");
        console("setblock 0 67 0 stone");
        reconfigure("rendering.fit-mode", "stretch");
        // Stretch squeezes only the width, so column 0 to 15 is red and 112 to 127 blue.
        BufferedImage stretch = tile(placed(url("/bands.png")), "0-0.png");
        assertEquals(RED, rgb(stretch, 4, 4));
        assertEquals(BLUE, rgb(stretch, 123, 123));
    }

    @Test
    void cooldownAndJobLimits() throws Exception {
        start("limits.cooldown-seconds", 60);
        purge(placed(url("/pic.png")));
        // The wait shows 59 or 60 depending on how much time has passed since the first import.
        assertTrue(place(url("/pic.png")).matches("Wait (59|60)s before importing another image\\."));

        reconfigure("limits.cooldown-seconds", 0);
        // The first import is started without waiting, so the second hits the one-running-import
        // rule.
        player("image " + url("/pic.png"));
        assertEquals("You already have an image import running.", place(url("/pic.png")));
        until(() -> frames().size() == 1, "the first import");
        console("setblock 0 67 0 air");
        console("setblock 0 67 0 stone");

        console("op Steve");
        // After op, with the global limit at 1, a second import while the first runs is refused by
        // the global rule.
        reconfigure("limits.max-global-jobs", 1);
        player("image " + url("/pic.png"));
        assertEquals("The server is already importing too many images. Try again soon.", place(url("/pic.png")));
    }

    @Test
    void survivalCostIsChargedRefusedRefundedAndSkippedInCreative() throws Exception {
        start("survival-cost.enabled", true);
        ItemStack frame = new ItemStack(Material.ITEM_FRAME);
        console("give Steve item_frame 3");
        // Three frames are one short of the four a 2x2 picture needs, and nothing is placed.
        assertEquals("You need 4 item frames for this image.", place(url("/pic.png") + " 2x2"));
        assertEquals(0, frames().size());

        // In creative no frames are taken, so all three remain.
        console("gamemode creative Steve");
        purge(placed(url("/pic.png")));
        assertTrue(steve.getInventory().containsAtLeast(frame, 3));

        console("gamemode survival Steve");
        // A listener that cancels every frame placement; the refused 2x1 import must leave the
        // three frames in the inventory.
        server.server().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPlace(HangingPlaceEvent event) {
                event.setCancelled(true);
            }
        }, new Plugin() {
            @Override
            public String getName() {
                return "Protection";
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        });
        assertEquals("You cannot place item frames at that location.", place(url("/pic.png") + " 2x1"));
        assertTrue(steve.getInventory().containsAtLeast(frame, 3));
        assertEquals(0, frames().size());
    }

    @Test
    void cleanupRulesAgeNoFramesInactiveDaysAndRunLimit() throws Exception {
        start();
        String first = placed(url("/pic.png"));
        console("setblock 0 67 0 air");
        console("setblock 0 67 0 stone");
        String second = placed(url("/pic.png"));
        tile(second, "0-0.png");
        console("setblock 0 67 0 air");
        // With the default minimum age both fresh, frameless records are too young to match.
        List<String> young = console("image cleanup preview");
        assertEquals("Cleanup preview: 0 matching record(s), 0 B would be freed.", await(young, line -> line.startsWith("Cleanup")));

        // Age 0 makes both match, but one deletion per run removes only the first.
        reconfigure("cleanup.minimum-age-minutes", 0, "cleanup.safety.max-artworks-per-run", 1);
        List<String> run = console("image cleanup run");
        await(run, line -> line.startsWith("Cleanup complete: 1/1 matching record(s) deleted"));
        assertTrue(run.contains("Deleted " + first + " - no tracked item frames are left in the world"));
        assertEquals(3, console("image list").size());

        // The server is stopped before artworks.yml is edited so the next start reads the changed
        // record.
        server.stop();
        YamlConfiguration artworks = artworks();
        String record = "artworks." + artworkFolder(second).getFileName();
        // Last seen 40 days ago, beyond the 30-day rule; with the no-frames rule off, only the
        // inactivity rule can match.
        artworks.set(record + ".last-seen-at", Instant.now().minus(Duration.ofDays(40)).toString());
        saveArtworks(artworks);
        start("cleanup.delete-when.no-frames-in-world", false);
        List<String> preview = console("image cleanup preview");
        await(preview, line -> line.startsWith("Would delete"));
        assertTrue(preview.contains("Would delete " + second + " - not seen in the world for 30 day(s)"), preview.toString());
        assertTrue(Files.exists(artworkFolder(second)));
    }

    @Test
    void metadataKeepsSourceUrlAndSkipsBadTilesOnReadBack() throws Exception {
        start("storage.store-source-url", true);
        String id = placed(url("/pic.png"));
        tile(id, "0-0.png");
        assertTrue(console("image info " + id).contains("Source: " + url("/pic.png")));

        server.stop();
        YamlConfiguration artworks = artworks();
        String record = "artworks." + artworkFolder(id).getFileName();
        // Adds a tile 9-9 with only an x and a map id; on the next start it is logged as skipped,
        // and the artwork keeps its single tile.
        artworks.set(record + ".tiles.9-9.x", 9);
        artworks.set(record + ".tiles.9-9.map-id", 7);
        saveArtworks(artworks);
        start();
        awaitLog("Skipped invalid tile 9-9 in artwork " + artworkFolder(id).getFileName() + ".");
        assertTrue(console("image info " + id).contains("Size: 1x1 maps, 1 tile(s)"));
    }
}
