/*
 * Counts summarizing stored artworks, their tiles and files, plus total stored bytes.
 */
package me.rique.ruinedimage;

public record ArtworkStats(
    int records,
    int picturesInWorld,
    int orphanedRecords,
    int totalTiles,
    int activeTiles,
    int storedFiles,
    int missingFiles,
    long storedBytes
) {
}
