/*
 * Configuration values for automatic artwork cleanup: scheduling, age and inactivity thresholds,
 * per-run limit and logging options.
 */
package me.rique.ruinedimage;

public record CleanupSettings(
    boolean enabled,
    boolean runOnStartup,
    int intervalMinutes,
    int minimumAgeMinutes,
    boolean deleteWhenNoFrames,
    int inactiveDays,
    int maxArtworksPerRun,
    boolean removeEmptyFolders,
    boolean logActions
) {
}
