/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.maintenance.api.backup;

import com.inet.shared.utils.Version;

import java.net.URL;
import java.nio.file.Path;

/**
 * A part of the host's backup.
 */
public interface BackupTask
{

    /** @return the key of the task */
    String getKey();

    /** @return the title */
    String getTitle();

    /** @return the description */
    String getDescription();

    /** @return the icon */
    URL getIconURL();

    /**
     * Write the backup.
     *
     * @param taskPath the folder for the task's files
     * @param runningStatus the status of the backup
     * @param contentInformation collects the details of the backup
     * @param progressUpdater takes the progress
     * @throws Throwable if the backup fails
     */
    void execute( Path taskPath, BackupRunningStatus runningStatus, BackupContentInformation contentInformation, ProgressUpdater progressUpdater ) throws Throwable;

    /**
     * Restore a backup.
     *
     * @param taskPath the folder with the task's files
     * @param runningStatus the status of the restore
     * @param progressUpdater takes the progress
     * @param version the version that wrote the backup
     * @throws Throwable if the restore fails
     */
    void restore( Path taskPath, BackupRunningStatus runningStatus, ProgressUpdater progressUpdater, Version version ) throws Throwable;

    /**
     * @param version the version that wrote the backup
     * @return true if this version can restore it
     */
    boolean isVersionSupportedForRestore( Version version );
}
