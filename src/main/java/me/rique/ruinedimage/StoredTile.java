/*
 * A map id paired with its tile image.
 */
package me.rique.ruinedimage;

import java.awt.image.BufferedImage;

public record StoredTile(int mapId, BufferedImage image) {
}
