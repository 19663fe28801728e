/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.model;

import java.util.List;
import java.util.Map;

/**
 * An action on the rows of an item list, which opens a dialog of properties.
 *
 * @param action the action
 * @param condition when the action is disabled
 * @param category the dialog
 * @param groups the groups of the dialog
 * @param properties the properties of the dialog by group key
 * @param validations the validations of the dialog
 */
public record ConfigRowAction( ConfigAction action, ConfigCondition condition, ConfigCategory category, List<ConfigPropertyGroup> groups,
                               Map<String, List<ConfigProperty>> properties, List<?> validations )
{
}
