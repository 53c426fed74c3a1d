/*
 * Holds the tile grid, indexed tiles[row][column], with its size in maps and the source image's
 * pixel size.
 */
package me.rique.ruinedimage;

import java.awt.image.BufferedImage;

/** 128×128 RGB tiles in row-major order. */
public record RenderedArtwork(BufferedImage[][] tiles, int widthMaps, int heightMaps, int sourceWidth, int sourceHeight) {
    public int tileCount() {
        return widthMaps * heightMaps;
    }
}
