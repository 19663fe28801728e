/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.maintenance.api.backup;

/**
 * Takes the progress of zipping or extracting files.
 */
public interface FileProgress
{

    /**
     * @param progress the progress in percent
     * @param fileCnt the number of files done
     */
    void progressUpdate( int progress, int fileCnt );
}
