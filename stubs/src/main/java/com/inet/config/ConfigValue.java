/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config;

import javax.annotation.Nonnull;

/**
 * The current value of a configuration key, converted to the key's type.
 *
 * @param <T> the type of the value
 */
public class ConfigValue<T>
{

    private final ConfigKey key;

    /**
     * @param key the key to read
     */
    public ConfigValue( ConfigKey key )
    {
        this.key = key;
    }

    /**
     * @return the configured value or the key's default, converted; null if neither is set
     */
    @SuppressWarnings( "unchecked" )
    public T get()
    {
        String value = ConfigurationManager.getInstance().getCurrent().get( key );
        return value == null ? null : (T)convert( value );
    }

    /**
     * Convert the text of the value by the type of the key.
     *
     * @param value the text
     * @return the converted value
     * @throws IllegalArgumentException if the text does not fit the type
     */
    protected Object convert( @Nonnull String value ) throws IllegalArgumentException
    {
        Class<?> type = key.getType();
        if( type == Integer.class )
        {
            return Integer.valueOf( value.trim() );
        }
        if( type == Boolean.class )
        {
            return Boolean.valueOf( value.trim() );
        }
        return value;
    }
}
