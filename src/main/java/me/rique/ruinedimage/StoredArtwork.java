/*
 * Artwork id paired with its tiles, passed to saved-map restore.
 */
package me.rique.ruinedimage;

import java.util.List;

public record StoredArtwork(String id, List<StoredTile> tiles) {
}
