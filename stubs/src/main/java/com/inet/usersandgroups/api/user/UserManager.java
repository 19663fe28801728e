/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the user accounts of the host.
 */
public class UserManager
{

    private static final UserManager    INSTANCE = new UserManager();

    private final Map<GUID, UserAccount> accounts = new ConcurrentHashMap<>();

    /**
     * @return the manager
     */
    public static UserManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param account the account to add or replace
     */
    public void addUserAccount( UserAccount account )
    {
        accounts.put( account.getID(), account );
    }

    /**
     * @param id the id
     * @return the account, or null
     */
    public UserAccount getUserAccount( GUID id )
    {
        return accounts.get( id );
    }
}
