/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.http.servlet;

import java.util.Locale;

/**
 * The locale of the client of the current thread.
 */
public class ClientLocale
{

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * @return the locale of the current thread's client, or the default locale
     */
    public static Locale getThreadLocale()
    {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }
}
