/*
 * Non-contextual map renderer, so one canvas serves every viewer: the first render call draws the
 * image, then the reference is dropped and later calls draw nothing.
 */
package me.rique.ruinedimage;

import java.awt.image.BufferedImage;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class ImageMapRenderer extends MapRenderer {
    private BufferedImage image;

    public ImageMapRenderer(BufferedImage image) {
        super(false);
        this.image = image;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        BufferedImage pending = image;
        if (pending == null) {
            return;
        }
        canvas.drawImage(0, 0, pending);
        image = null;
    }
}
