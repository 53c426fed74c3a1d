/*
 * A checked exception for a failed image download, carrying a message and, optionally, the cause.
 */
package me.rique.ruinedimage;

public final class ImageDownloadException extends Exception {
    private static final long serialVersionUID = 1L;

    public ImageDownloadException(String message) {
        super(message);
    }

    public ImageDownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
