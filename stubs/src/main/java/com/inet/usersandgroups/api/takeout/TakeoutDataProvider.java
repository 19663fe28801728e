/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

/**
 * Adds data to the takeout of a user.
 */
public interface TakeoutDataProvider
{

    /**
     * @param user the user
     * @return the data, or null
     */
    List<TakeoutData> getTakeoutData( UserAccount user );

    /**
     * @return the position among the providers
     */
    int getPriority();
}
