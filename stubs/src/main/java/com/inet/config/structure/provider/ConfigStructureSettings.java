/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.provider;

import java.util.Locale;

/**
 * The settings of the page a user is on.
 */
public class ConfigStructureSettings
{

    private final Locale locale;

    /**
     * @param locale the locale of the user
     */
    public ConfigStructureSettings( Locale locale )
    {
        this.locale = locale;
    }

    /**
     * @return the locale of the user
     */
    public Locale getLocale()
    {
        return locale;
    }
}
