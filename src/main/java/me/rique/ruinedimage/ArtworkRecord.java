/*
 * Immutable snapshot of one stored artwork: owner, timestamps, placed and source dimensions,
 * source string and tile list. The with-methods return modified copies, so callers must keep the
 * returned record rather than expect the original to change.
 */
package me.rique.ruinedimage;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record ArtworkRecord(
    String id,
    UUID owner,
    String ownerName,
    Instant createdAt,
    Instant lastSeenAt,
    Instant lastUsedAt,
    int width,
    int height,
    int sourceWidth,
    int sourceHeight,
    String source,
    List<TileRecord> tiles
) {
    /**
     * Constructor for a new artwork: lastSeenAt and lastUsedAt both start equal to createdAt.
     */
    public ArtworkRecord(
        String id,
        UUID owner,
        String ownerName,
        Instant createdAt,
        int width,
        int height,
        int sourceWidth,
        int sourceHeight,
        String source,
        List<TileRecord> tiles
    ) {
        this(id, owner, ownerName, createdAt, createdAt, createdAt, width, height, sourceWidth, sourceHeight, source, tiles);
    }

    public int tileCount() {
        return tiles.size();
    }

    /**
     * Linear scan over the tiles; an empty tile list yields zero, so hasActiveTiles is then false.
     */
    public int activeTileCount() {
        int active = 0;
        for (TileRecord tile : tiles) {
            if (tile.active()) {
                active++;
            }
        }
        return active;
    }

    public boolean hasActiveTiles() {
        return activeTileCount() > 0;
    }

    /**
     * Replaces the tiles and stamps both lastSeenAt and lastUsedAt with seenAt, while the
     * one-argument overload keeps both timestamps; List.copyOf detaches the result from the
     * caller's list and rejects null elements.
     */
    public ArtworkRecord withTiles(List<TileRecord> newTiles, Instant seenAt) {
        return new ArtworkRecord(
            id,
            owner,
            ownerName,
            createdAt,
            seenAt,
            seenAt,
            width,
            height,
            sourceWidth,
            sourceHeight,
            source,
            List.copyOf(newTiles)
        );
    }

    public ArtworkRecord withTiles(List<TileRecord> newTiles) {
        return new ArtworkRecord(
            id, owner, ownerName, createdAt, lastSeenAt, lastUsedAt,
            width, height, sourceWidth, sourceHeight, source, List.copyOf(newTiles)
        );
    }

    public ArtworkRecord withSeenAt(Instant seenAt) {
        return new ArtworkRecord(
            id, owner, ownerName, createdAt, seenAt, seenAt,
            width, height, sourceWidth, sourceHeight, source, tiles
        );
    }
}
