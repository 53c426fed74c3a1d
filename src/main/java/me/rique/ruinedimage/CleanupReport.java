/*
 * Cleanup pass outcome: whether it was a dry run, counts, byte totals and report lines.
 */
package me.rique.ruinedimage;

import java.util.List;

public record CleanupReport(
    boolean dryRun,
    int scannedRecords,
    int matchedRecords,
    int deletedRecords,
    long bytesMatched,
    long bytesDeleted,
    List<String> lines
) {
}
