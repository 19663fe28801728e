/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.permissions;

/**
 * The permissions of the host.
 */
public enum Permission
{
    /** change the configuration */
    CONFIGURATION
}
