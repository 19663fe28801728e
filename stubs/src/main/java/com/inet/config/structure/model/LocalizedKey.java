/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.model;

/**
 * A localized label with its value.
 *
 * @param key the localized label
 * @param value the value
 */
public record LocalizedKey( String key, String value )
{
}
