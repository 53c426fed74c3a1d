/*
 * Config parsing trims and lowercases the value, so " Cover " gives COVER; null or any unknown
 * value yields CONTAIN.
 */
package me.rique.ruinedimage;

public enum FitMode {
    CONTAIN,
    COVER,
    STRETCH;

    public static FitMode fromConfig(String value) {
        if (value == null) {
            return CONTAIN;
        }
        return switch (value.trim().toLowerCase()) {
            case "cover" -> COVER;
            case "stretch" -> STRETCH;
            default -> CONTAIN;
        };
    }
}
