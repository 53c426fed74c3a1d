/*
 * Scales one image onto a canvas that is widthMaps by heightMaps tiles of 128 pixels, then cuts
 * that canvas into separate 128×128 RGB tiles. render first fills the canvas with the configured
 * background color. It then asks drawArea where the image goes for the configured fit mode and
 * draws it there with bicubic interpolation. Finally it copies each 128-pixel square into its own
 * image, stored at tiles[row][column]. The result keeps the source image's pixel size next to the
 * grid.
 */
package me.rique.ruinedimage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** Converts downloaded images into 128×128 tile textures without Bukkit objects. */
public final class ImageProcessor {
    /**
     * Edge length in pixels of one map tile; the canvas size, tile size and copy offsets all
     * derive from it.
     */
    private static final int MAP_SIZE = 128;

    private ImageProcessor() {
    }

    public static RenderedArtwork render(
            DownloadedImage downloaded,
            int widthMaps,
            int heightMaps,
            PluginSettings settings) {
        // E.g. 3×2 maps give a 384×256 canvas.
        int targetWidth = widthMaps * MAP_SIZE;
        int targetHeight = heightMaps * MAP_SIZE;
        BufferedImage canvas = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);

        Graphics2D graphics = canvas.createGraphics();
        try {
            // The background is filled first so any area the image does not reach, such as
            // letterbox bands, shows this color.
            graphics.setColor(settings.backgroundColor());
            graphics.fillRect(0, 0, targetWidth, targetHeight);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            DrawArea drawArea = drawArea(
                    downloaded.image().getWidth(),
                    downloaded.image().getHeight(),
                    targetWidth,
                    targetHeight,
                    settings.fitMode());
            graphics.drawImage(downloaded.image(), drawArea.x(), drawArea.y(), drawArea.width(), drawArea.height(), null);
        } finally {
            graphics.dispose();
        }

        BufferedImage[][] tiles = new BufferedImage[heightMaps][widthMaps];
        for (int y = 0; y < heightMaps; y++) {
            for (int x = 0; x < widthMaps; x++) {
                BufferedImage tile = new BufferedImage(MAP_SIZE, MAP_SIZE, BufferedImage.TYPE_INT_RGB);
                Graphics2D tileGraphics = tile.createGraphics();
                try {
                    // Copies the 128-pixel square at (x*128, y*128) onto the whole tile; e.g. tile
                    // (2,1) reads canvas columns 256 to 384 and rows 128 to 256.
                    tileGraphics.drawImage(
                            canvas,
                            0,
                            0,
                            MAP_SIZE,
                            MAP_SIZE,
                            x * MAP_SIZE,
                            y * MAP_SIZE,
                            (x + 1) * MAP_SIZE,
                            (y + 1) * MAP_SIZE,
                            Color.WHITE,
                            null);
                } finally {
                    tileGraphics.dispose();
                }
                tiles[y][x] = tile;
            }
        }

        // Releases any cached resources of the canvas once every tile has been copied out.
        canvas.flush();
        return new RenderedArtwork(
                tiles,
                widthMaps,
                heightMaps,
                downloaded.sourceWidth(),
                downloaded.sourceHeight());
    }

    /**
     * STRETCH fills the target and ignores aspect ratio. COVER takes the larger scale, so the
     * image fills the target and its overflow falls at negative offsets and is cropped. Any other
     * mode takes the smaller scale, so the whole image fits and is centered. E.g. 300×100 into
     * 256×128 gives scales 0.853 and 1.28: contain yields 256×85 at (0,21), cover yields 384×128
     * at (-64,0).
     */
    private static DrawArea drawArea(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, FitMode fitMode) {
        if (fitMode == FitMode.STRETCH) {
            return new DrawArea(0, 0, targetWidth, targetHeight);
        }

        double widthScale = targetWidth / (double) sourceWidth;
        double heightScale = targetHeight / (double) sourceHeight;
        double scale = fitMode == FitMode.COVER ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);

        // Held at one pixel or more so a very small scaled result still draws something.
        int width = Math.max(1, (int) Math.round(sourceWidth * scale));
        int height = Math.max(1, (int) Math.round(sourceHeight * scale));
        int x = (targetWidth - width) / 2;
        int y = (targetHeight - height) / 2;
        return new DrawArea(x, y, width, height);
    }

    private record DrawArea(int x, int y, int width, int height) {
    }
}
