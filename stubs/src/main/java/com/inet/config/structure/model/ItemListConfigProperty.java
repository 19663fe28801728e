/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * A list of rows; its value is the rows as JSON.
 */
public class ItemListConfigProperty extends ConfigProperty
{

    private final ConfigRowAction[] rowActions;

    private boolean                 reloadAfterRowDeletion;

    /**
     * @param priority the position in its group
     * @param key the key
     * @param type the type of the list
     * @param items the rows
     * @param addLabel the localized label of the add button
     * @param rowActions the actions on rows
     */
    public ItemListConfigProperty( int priority, String key, String type, List<?> items, String addLabel, ConfigRowAction... rowActions )
    {
        super( priority, key, type, addLabel, new Gson().toJson( items ), null, null );
        this.rowActions = rowActions;
    }

    /**
     * @param reload true if the page is reloaded after a row was deleted
     */
    public void setReloadAfterRowDeletion( boolean reload )
    {
        this.reloadAfterRowDeletion = reload;
    }

    /** @return the actions on rows */
    public ConfigRowAction[] getRowActions()
    {
        return rowActions;
    }
}
