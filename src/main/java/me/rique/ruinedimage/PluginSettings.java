/*
 * Reads every plugin option from the configuration once and freezes them into this record. Each
 * numeric limit is clamped to a fixed range, and unusable strings are replaced with defaults. Some
 * limits depend on others, so load works them out first: default sizes stay within the max sizes,
 * the total-map cap stays within both the max grid area and the hard cap, and per-player jobs stay
 * within global jobs. dimensionsAllowed later checks a requested grid against these limits.
 */
package me.rique.ruinedimage;

import java.awt.Color;

import org.bukkit.configuration.file.FileConfiguration;

/** Immutable, validated configuration values. Out-of-range limits are corrected at load time. */
public record PluginSettings(
        int placementDistance,
        int defaultWidth,
        int defaultHeight,
        int maxWidth,
        int maxHeight,
        int maxTotalMaps,
        int hardMaxTotalMaps,
        boolean visibleItemFrames,
        boolean fixedItemFrames,
        boolean survivalCostEnabled,
        boolean chargeCreative,
        int itemFramesPerMap,
        int cooldownSeconds,
        int maxGlobalJobs,
        int maxJobsPerPlayer,
        int maxUrlLength,
        int maxDownloadBytes,
        long maxSourcePixels,
        int connectTimeoutMillis,
        int readTimeoutMillis,
        int maxRedirects,
        boolean allowHttp,
        boolean allowPrivateAddresses,
        String userAgent,
        FitMode fitMode,
        Color backgroundColor,
        boolean saveArtwork,
        boolean storeSourceUrl,
        int workerThreads,
        CleanupSettings cleanup) {
    public static PluginSettings load(FileConfiguration config) {
        // Max sizes are read first so the default sizes and the total-map cap can be bounded by
        // them.
        int maxWidth = clamp(config.getInt("placement.max-width", 5), 1, 32);
        int maxHeight = clamp(config.getInt("placement.max-height", 5), 1, 32);
        int hardMaxTotalMaps = clamp(config.getInt("placement.hard-max-total-maps", 256), 1, 1024);
        // The upper bound is the smaller of the full max grid and the hard cap; e.g. 5×5 with 256
        // caps this at 25, while 32×32 with 256 caps it at 256.
        int maxTotalMaps = clamp(config.getInt("placement.max-total-maps", 25), 1,
                Math.min(maxWidth * maxHeight, hardMaxTotalMaps));
        // Read before the record is built because the per-player job limit and the worker thread
        // count both derive from it.
        int maxGlobalJobs = clamp(config.getInt("limits.max-global-jobs", 4), 1, 32);
        // Arguments must follow the record's component order, and missing keys take the shown
        // defaults before clamping. The worker thread count is maxGlobalJobs held to 2..8, so 1
        // gives 2 and 32 gives 8.
        return new PluginSettings(
                clamp(config.getInt("placement.max-distance", 6), 2, 64),
                clamp(config.getInt("placement.default-width", 1), 1, maxWidth),
                clamp(config.getInt("placement.default-height", 1), 1, maxHeight),
                maxWidth,
                maxHeight,
                maxTotalMaps,
                hardMaxTotalMaps,
                config.getBoolean("placement.visible-item-frames", true),
                config.getBoolean("placement.fixed-item-frames", false),
                config.getBoolean("survival-cost.enabled", true),
                config.getBoolean("survival-cost.charge-creative", false),
                clamp(config.getInt("survival-cost.item-frames-per-map", 1), 0, 64),
                clamp(config.getInt("limits.cooldown-seconds", 45), 0, 86_400),
                maxGlobalJobs,
                clamp(config.getInt("limits.max-jobs-per-player", 1), 1, maxGlobalJobs),
                clamp(config.getInt("limits.max-url-length", 2_048), 64, 8_192),
                clamp(config.getInt("limits.max-download-bytes", 5_242_880), 1_024, 52_428_800),
                clamp(config.getLong("limits.max-source-pixels", 16_777_216L), 16_384L, 100_000_000L),
                clamp(config.getInt("limits.connect-timeout-millis", 5_000), 500, 60_000),
                clamp(config.getInt("limits.read-timeout-millis", 12_000), 1_000, 120_000),
                clamp(config.getInt("limits.max-redirects", 3), 0, 10),
                config.getBoolean("network.allow-http", false),
                config.getBoolean("network.allow-private-addresses", false),
                cleanUserAgent(config.getString("network.user-agent", "RuinedImage/1.0.7")),
                FitMode.fromConfig(config.getString("rendering.fit-mode", "contain")),
                parseColor(config.getString("rendering.background-color", "#FFFFFF")),
                config.getBoolean("storage.save-artwork", true),
                config.getBoolean("storage.store-source-url", false),
                Math.max(2, Math.min(8, maxGlobalJobs)),
                new CleanupSettings(
                        config.getBoolean("cleanup.enabled", false),
                        config.getBoolean("cleanup.run-on-startup", false),
                        clamp(config.getInt("cleanup.interval-minutes", 1_440), 5, 43_200),
                        clamp(config.getInt("cleanup.minimum-age-minutes", 60), 0, 525_600),
                        config.getBoolean("cleanup.delete-when.no-frames-in-world", true),
                        clamp(config.getInt("cleanup.delete-when.inactive-days", 30), 0, 3_650),
                        clamp(config.getInt("cleanup.safety.max-artworks-per-run", 25), 1, 10_000),
                        config.getBoolean("cleanup.safety.remove-empty-folders", true),
                        config.getBoolean("cleanup.safety.log-actions", true)));
    }

    /**
     * Width and height of 1 to 32 and the hard total cap hold even with bypass; bypass only skips
     * the configurable max width, height and total. The tile count is multiplied as a long. E.g.
     * with a hard cap of 256 and limits of 5×5 and 25, a 10×10 grid passes only with bypass, and
     * 20×20 (400 tiles) always fails.
     */
    public boolean dimensionsAllowed(int width, int height, boolean bypass) {
        long tiles = (long) width * height;
        if (width < 1 || height < 1 || width > 32 || height > 32 || tiles > hardMaxTotalMaps) {
            return false;
        }
        return bypass || (width <= maxWidth && height <= maxHeight && tiles <= maxTotalMaps);
    }

    /**
     * Returns min whenever max is below min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Keeps only printable ASCII characters, 0x20 to 0x7E, stops once 256 have been kept, then
     * trims; if nothing is left it returns the fallback. E.g. "Bot\tX " becomes "BotX".
     */
    private static String cleanUserAgent(String value) {
        String fallback = "RuinedImage/1.0.7";
        if (value == null) {
            return fallback;
        }
        StringBuilder cleaned = new StringBuilder(Math.min(value.length(), 256));
        for (int i = 0; i < value.length() && cleaned.length() < 256; i++) {
            char character = value.charAt(i);
            if (character >= 0x20 && character <= 0x7e) {
                cleaned.append(character);
            }
        }
        String result = cleaned.toString().trim();
        return result.isEmpty() ? fallback : result;
    }

    /**
     * Trims the value, drops one leading '#', and needs exactly six hex digits; null, a
     * three-digit shorthand or a bad digit gives white. E.g. " #FF8000" gives RGB (255,128,0).
     */
    private static Color parseColor(String value) {
        if (value == null) {
            return Color.WHITE;
        }
        String clean = value.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        if (clean.length() != 6) {
            return Color.WHITE;
        }
        try {
            return new Color(Integer.parseInt(clean, 16));
        } catch (NumberFormatException ignored) {
            return Color.WHITE;
        }
    }
}
