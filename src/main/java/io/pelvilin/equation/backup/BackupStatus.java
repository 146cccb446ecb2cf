package io.pelvilin.equation.backup;

/**
 * Told the progress and the end of a backup export.
 */
public interface BackupStatus {

    void update(String status);

    /**
     * Reports the end of the export; success is false when it did not complete.
     */
    void done(boolean success);
}
