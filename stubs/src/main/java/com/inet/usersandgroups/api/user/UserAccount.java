/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

import java.util.HashMap;
import java.util.Map;

/**
 * A user account of the host.
 */
public class UserAccount
{

    private final GUID                id;

    private final Map<String, Object> values = new HashMap<>();

    /**
     * @param id the id of the account
     * @param values the values of its fields
     */
    public UserAccount( GUID id, Map<String, Object> values )
    {
        this.id = id;
        this.values.putAll( values );
    }

    /**
     * @return the id
     */
    public GUID getID()
    {
        return id;
    }

    /**
     * @param field a field
     * @return its value, or null
     */
    public Object getValue( String field )
    {
        return values.get( field );
    }
}
