/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized messages of a resource bundle, formatted with {@link MessageFormat}.
 */
public class I18nMessages
{

    private final String      bundleName;

    private final ClassLoader loader;

    /**
     * @param bundleName the name of the resource bundle
     * @param clazz a class whose class loader finds the bundle
     */
    public I18nMessages( String bundleName, Class<?> clazz )
    {
        this.bundleName = bundleName;
        this.loader = clazz.getClassLoader();
    }

    /**
     * @param key the key of the message
     * @param args the arguments to format into it
     * @return the message in the default locale
     */
    public String getMsg( String key, Object... args )
    {
        return getMsg( Locale.getDefault(), key, args );
    }

    /**
     * @param locale the locale
     * @param key the key of the message
     * @param args the arguments to format into it
     * @return the message, or the key if the bundle does not hold it
     */
    public String getMsg( Locale locale, String key, Object... args )
    {
        String pattern;
        try
        {
            pattern = ResourceBundle.getBundle( bundleName, locale, loader ).getString( key );
        }
        catch( MissingResourceException e )
        {
            return key;
        }
        return new MessageFormat( pattern, locale ).format( args == null ? new Object[0] : args );
    }
}
