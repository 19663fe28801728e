/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.model;

/**
 * An action the page offers.
 *
 * @param key the key
 * @param displayName the localized label
 */
public record ConfigAction( String key, String displayName )
{
}
