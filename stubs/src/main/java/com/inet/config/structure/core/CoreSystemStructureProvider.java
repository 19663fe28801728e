/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.core;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host's core settings; only the public domain is used.
 */
public class CoreSystemStructureProvider
{

    /**
     * @return the public name of this machine
     */
    public static String getPublicDomain()
    {
        try
        {
            return InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch( UnknownHostException e )
        {
            return "localhost";
        }
    }
}
