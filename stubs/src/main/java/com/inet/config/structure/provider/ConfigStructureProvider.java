/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.provider;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;

import java.util.List;
import java.util.Map;

/**
 * Adds categories and properties to the host's configuration and saves the values a user changed
 * on a category's page. The value of an item list is its rows as JSON, as the page sends them.
 */
public interface ConfigStructureProvider
{

    /**
     * Add the categories of this provider.
     *
     * @param categories the categories of the configuration, to add to
     * @param settings the settings of the page
     */
    void addCategories( List<ConfigCategory> categories, ConfigStructureSettings settings );

    /**
     * Add the groups of a category of this provider with their properties and current values.
     *
     * @param categoryKey the key of the category
     * @param groups the groups of the page with their properties in order, to add to
     * @param settings the settings of the page
     */
    void addProperties( String categoryKey, Map<ConfigPropertyGroup, List<ConfigProperty>> groups, ConfigStructureSettings settings );

    /**
     * Save the values a user changed on the page of a category.
     *
     * @param categoryKey the key of the category
     * @param changed the changed values by property key; an item list's value is its rows as JSON
     * @param settings the settings of the page
     * @throws com.inet.http.ClientMessageException with the text for the user if a value can't be saved
     */
    void save( String categoryKey, Map<String, String> changed, ConfigStructureSettings settings );
}
