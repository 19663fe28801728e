/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * A help page of the configuration.
 */
public abstract class ConfigHelpProvider
{

    private final String     name;

    private final int        helpId;

    private final Permission permission;

    /**
     * @param name the name of the help
     * @param helpId the id of the help page
     * @param permission the permission needed to see it
     */
    public ConfigHelpProvider( String name, int helpId, Permission permission )
    {
        this.name = name;
        this.helpId = helpId;
        this.permission = permission;
    }

    @Override
    public String toString()
    {
        return name + " (help " + helpId + ", permission " + permission + ")";
    }
}
