/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.plugin;

import com.inet.shared.utils.Version;

/**
 * Describes the host application; its version is the system property <code>host.version</code>.
 */
public class ApplicationDescription
{

    /**
     * @return the description of the host
     */
    public static ApplicationDescription get()
    {
        return new ApplicationDescription();
    }

    /**
     * @return the version of the host
     */
    public Version getVersion()
    {
        return new Version( System.getProperty( "host.version", "26.10" ) );
    }

    /**
     * @return the name of the host
     */
    public String getApplicationName()
    {
        return "Server";
    }
}
