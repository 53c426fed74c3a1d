/*
 * Immutable record of one artwork tile: its grid position, map id, image file name, and the world,
 * block and frame it is placed at. The with-methods return modified copies.
 */
package me.rique.ruinedimage;

import java.util.UUID;

import org.bukkit.Location;

public record TileRecord(
        int x,
        int y,
        int mapId,
        String fileName,
        String worldKey,
        int blockX,
        int blockY,
        int blockZ,
        UUID frameUuid,
        boolean active
) {
    /**
     * An unplaced tile has an empty world key, block 0,0,0, a null frame and is inactive.
     */
    public TileRecord(int x, int y, int mapId, String fileName) {
        this(x, y, mapId, fileName, "", 0, 0, 0, null, false);
    }

    /**
     * Stores the world as its namespaced key string plus block coordinates, so the location must
     * have a world.
     */
    public TileRecord withFrame(Location location, UUID frameUuid, boolean active) {
        return new TileRecord(
                x,
                y,
                mapId,
                fileName,
                location.getWorld().getKey().asString(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ(),
                frameUuid,
                active
        );
    }

    public TileRecord withActive(boolean active) {
        return new TileRecord(x, y, mapId, fileName, worldKey, blockX, blockY, blockZ, frameUuid, active);
    }
}
