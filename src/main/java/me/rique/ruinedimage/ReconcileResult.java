/*
 * Holds counts of seen frames, reactivated tiles and missing tiles, plus a metadata-changed flag.
 */
package me.rique.ruinedimage;

public record ReconcileResult(
        int seenFrames,
        int reactivatedTiles,
        int missingTiles,
        boolean metadataChanged) {
    /**
     * Only the flag counts here; nonzero tile counts on their own never make this true.
     */
    public boolean changed() {
        return metadataChanged;
    }
}
