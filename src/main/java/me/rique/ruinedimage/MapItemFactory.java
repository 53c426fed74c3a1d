/*
 * Builds map items whose maps draw one fixed tile image, and reattaches stored tile images to map
 * views after a load. Both paths strip every renderer from the view, apply the same locked,
 * non-tracking settings and add a single ImageMapRenderer, so each map shows only its own tile.
 * createTile also tags the item with the artwork id and tile coordinates in persistent data, under
 * the plugin's keys.
 */
package me.rique.ruinedimage;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;

/** Creates and reconnects Bukkit map items using the plugin's renderer. */
public final class MapItemFactory {
    private MapItemFactory() {
    }

    /**
     * Creates a fresh map in the given world; the returned MapTile carries the new map id so it
     * can be stored with the tile.
     */
    public static MapTile createTile(
            RuinedImagePlugin plugin,
            World world,
            BufferedImage image,
            String artworkId,
            int x,
            int y) {
        MapView map = Bukkit.createMap(world);
        clearRenderers(map);
        configureMap(map);
        map.addRenderer(new ImageMapRenderer(image));

        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapView(map);
        meta.setHideTooltip(true);
        // The artwork id and the tile position let an item be traced back to the exact artwork
        // tile it shows.
        meta.getPersistentDataContainer().set(plugin.artworkKey(), PersistentDataType.STRING, artworkId);
        meta.getPersistentDataContainer().set(plugin.tileXKey(), PersistentDataType.INTEGER, x);
        meta.getPersistentDataContainer().set(plugin.tileYKey(), PersistentDataType.INTEGER, y);
        item.setItemMeta(meta);

        return new MapTile(map.getId(), item);
    }

    /**
     * Returns how many stored tiles received a renderer. A tile is skipped, and not counted, when
     * its map is missing and cannot be recreated under the same id.
     */
    public static int attachStoredArtwork(RuinedImagePlugin plugin, StoredArtwork artwork) {
        int restored = 0;
        for (StoredTile tile : artwork.tiles()) {
            MapView map = Bukkit.getMap(tile.mapId());
            if (map == null) {
                map = recreateMissingMap(plugin, artwork.id(), tile.mapId());
                if (map == null) {
                    continue;
                }
            }
            clearRenderers(map);
            configureMap(map);
            map.addRenderer(new ImageMapRenderer(tile.image()));
            restored++;
        }
        return restored;
    }

    /**
     * Creating a map takes the next free id, so this only succeeds when that id happens to be the
     * missing one; otherwise it returns null and the caller skips the tile. It needs at least one
     * loaded world and creates the map in the first of them.
     */
    private static MapView recreateMissingMap(RuinedImagePlugin plugin, String artworkId, int expectedId) {
        if (plugin.getServer().getWorlds().isEmpty()) {
            plugin.getLogger().warning("Could not recreate map " + expectedId + " for artwork "
                    + artworkId + " because no world is loaded.");
            return null;
        }

        MapView created = Bukkit.createMap(plugin.getServer().getWorlds().getFirst());
        if (created.getId() != expectedId) {
            plugin.getLogger().warning("Could not recreate map " + expectedId + " for artwork "
                    + artworkId + "; the next safe map ID is " + created.getId() + ".");
            return null;
        }

        plugin.getLogger().info("Recreated missing map " + expectedId + " for artwork " + artworkId + ".");
        return created;
    }

    private static void clearRenderers(MapView map) {
        // Iterates over a copy so that removing renderers cannot disturb the loop.
        for (MapRenderer renderer : new ArrayList<>(map.getRenderers())) {
            map.removeRenderer(renderer);
        }
    }

    private static void configureMap(MapView map) {
        map.setScale(MapView.Scale.CLOSEST);
        map.setTrackingPosition(false);
        map.setUnlimitedTracking(false);
        // A locked map is not updated from the world, so only the image renderer's pixels are
        // shown.
        map.setLocked(true);
    }

    public record MapTile(int mapId, ItemStack item) {
    }
}
