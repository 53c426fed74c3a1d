/*
 * A decoded image together with its original dimensions and reported content type.
 */
package me.rique.ruinedimage;

import java.awt.image.BufferedImage;

public record DownloadedImage(
    BufferedImage image,
    int sourceWidth,
    int sourceHeight,
    String contentType
) {
}
