/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.maintenance.api.backup;

/**
 * Takes the progress of a task.
 */
public interface ProgressUpdater
{

    /**
     * @param progress the progress in percent
     */
    void updateProgress( int progress );
}
