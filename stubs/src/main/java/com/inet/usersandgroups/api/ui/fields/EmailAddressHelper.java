/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.usersandgroups.api.ui.fields;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks email addresses; a plugin registers the implementation.
 */
public interface EmailAddressHelper
{

    /**
     * @return the registered helper
     */
    static EmailAddressHelper get()
    {
        return ServerPluginManager.getInstance().getSingleInstance( EmailAddressHelper.class );
    }

    /**
     * @param accountID a user account
     * @return true if mails can be sent to the user
     */
    boolean isAvailable( GUID accountID );

    /**
     * @param in a text
     * @return true if it is an email address
     */
    boolean testEmailAddressString( String in );

    /**
     * @param in a text
     * @throws Exception if it is not one email address
     */
    void validateSingleAddress( String in ) throws Exception;

    /**
     * The addresses of a list separated by ; or , that this helper accepts; an entry may also be
     * written <code>Name &lt;address&gt;</code>.
     *
     * @param addresses the list
     * @return the addresses without names
     */
    default List<String> getValidEmailAddressesFrom( String addresses )
    {
        List<String> valid = new ArrayList<>();
        if( addresses != null )
        {
            for( String entry : addresses.split( "[;,]" ) )
            {
                String address = entry.trim();
                int start = address.lastIndexOf( '<' );
                int end = address.lastIndexOf( '>' );
                if( start >= 0 && end > start )
                {
                    address = address.substring( start + 1, end ).trim();
                }
                if( !address.isEmpty() && testEmailAddressString( address ) )
                {
                    valid.add( address );
                }
            }
        }
        return valid;
    }

    /**
     * @param addresses a list separated by ; or ,
     * @return the first address of the list that this helper accepts, without name, or null
     */
    default String getFirstEmailAddress( String addresses )
    {
        List<String> valid = getValidEmailAddressesFrom( addresses );
        return valid.isEmpty() ? null : valid.get( 0 );
    }
}
