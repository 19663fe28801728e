/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.maintenance.api.backup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the details of the tasks of a backup.
 */
public class BackupContentInformation
{

    private final Map<String, List<String>> details = new LinkedHashMap<>();

    /**
     * @param key the key of the task
     * @param taskDetails its details
     */
    public void putTaskDetails( String key, List<String> taskDetails )
    {
        details.put( key, taskDetails );
    }

    /**
     * @return the details by task key
     */
    public Map<String, List<String>> getTaskDetails()
    {
        return details;
    }
}
