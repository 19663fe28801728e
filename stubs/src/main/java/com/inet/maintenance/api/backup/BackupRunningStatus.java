/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.maintenance.api.backup;

/**
 * The status of a running backup.
 */
public class BackupRunningStatus
{
}
