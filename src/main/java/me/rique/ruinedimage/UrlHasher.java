package me.rique.ruinedimage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** The value an artwork record keeps of its source: the URL, or a one-way SHA-256 hash of it. */
public final class UrlHasher {
    private UrlHasher() {
    }

    public static String sourceValue(String rawUrl, boolean storeSourceUrl) {
        if (storeSourceUrl) {
            return rawUrl;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(rawUrl.getBytes(StandardCharsets.UTF_8));
            return "sha256:" + HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available.", exception);
        }
    }
}
