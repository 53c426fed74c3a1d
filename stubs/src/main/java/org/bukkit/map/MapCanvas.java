// Stand-in for Paper's org.bukkit.map.MapCanvas: 128x128 pixels that keep what was drawn, in full colour
// (the stand-in has no map colour palette).
package org.bukkit.map;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public final class MapCanvas {
    private final BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);

    public void drawImage(int x, int y, Image picture) {
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.drawImage(picture, x, y, null);
        } finally {
            graphics.dispose();
        }
    }

    BufferedImage image() {
        return image;
    }
}
