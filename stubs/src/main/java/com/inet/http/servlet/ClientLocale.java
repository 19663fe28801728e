/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.http.servlet;

import java.util.Locale;

/**
 * The locale of the client of the current request.
 */
public class ClientLocale
{

    /**
     * @return the locale of the current client; the stand-in has no requests and gives the default locale
     */
    public static Locale getThreadLocale()
    {
        return Locale.getDefault();
    }
}
