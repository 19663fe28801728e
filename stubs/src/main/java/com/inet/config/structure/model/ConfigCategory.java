/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.model;

/**
 * A category of the configuration: a page of properties.
 *
 * @param priority the position among the categories
 * @param key the key
 * @param displayName the localized name
 * @param icon the key of the icon
 */
public record ConfigCategory( int priority, String key, String displayName, String icon )
{
}
