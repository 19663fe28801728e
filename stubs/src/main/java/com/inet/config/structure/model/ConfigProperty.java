/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.model;

/**
 * A property of a page.
 */
public class ConfigProperty
{

    private final int    priority;

    private final String key;

    private final String type;

    private final String label;

    private final String value;

    private final String tooltip;

    private final String placeholder;

    /**
     * @param priority the position in its group
     * @param key the key
     * @param type the type of the field
     * @param label the localized label
     * @param value the value
     * @param tooltip the localized tooltip
     * @param placeholder the localized placeholder
     */
    public ConfigProperty( int priority, String key, String type, String label, String value, String tooltip, String placeholder )
    {
        this.priority = priority;
        this.key = key;
        this.type = type;
        this.label = label;
        this.value = value;
        this.tooltip = tooltip;
        this.placeholder = placeholder;
    }

    /** @return the key */
    public String getKey()
    {
        return key;
    }

    /** @return the label */
    public String getLabel()
    {
        return label;
    }

    /** @return the value */
    public String getValue()
    {
        return value;
    }
}
