/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.model;

/**
 * A group of properties on a page.
 *
 * @param priority the position among the groups
 * @param key the key
 * @param displayName the localized title, or null
 */
public record ConfigPropertyGroup( int priority, String key, String displayName )
{

    /**
     * A group without a title.
     *
     * @param priority the position among the groups
     * @param key the key
     */
    public ConfigPropertyGroup( int priority, String key )
    {
        this( priority, key, null );
    }
}
