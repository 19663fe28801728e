/*
 * Checks and parses email addresses for user account fields. isAvailable requires a configured
 * SMTP connection (a mail profile or an SMTP host) and a configured sender before it looks at the
 * account's email field. testEmailAddressString and validateSingleAddress both go through
 * getEmailAddress and differ only in how they treat a parse failure. getEmailAddress strips any
 * display name around angle brackets before strict parsing.
 */
package com.inet.mail.api;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.mail.internet.InternetAddress;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

@InternalApi
public class EmailAddressUtils implements EmailAddressHelper
{

    @Override
    public boolean isAvailable( @Nonnull GUID accountID )
    {
        // check if SMTP connection is configured
        if( !BaseEmail.isSmtpConfigured() )
        {
            return false;
        }
        // check if the sender address available
        InternetAddress emailSender = BaseEmail.PROPERTY_SENDER.get();
        if( emailSender == null )
        {
            return false;
        }

        String emails = (String)UserManager.getInstance().getUserAccount( accountID ).getValue( UsersAndGroups.FIELD_EMAIL );
        return getValidEmailAddressesFrom( emails ).size() > 0;
    }

    @Override
    public boolean testEmailAddressString( final String in )
    {
        // The empty consumer discards the parse exception, so any failure simply yields false.
        return getEmailAddress( in, e -> {
        } ) != null;
    }

    @Override
    public void validateSingleAddress( final String in ) throws Exception
    {
        // Here the same failure is rethrown through ErrorCode.throwAny instead of being swallowed.
        getEmailAddress( in, e -> ErrorCode.throwAny( e ) );
    }

    /**
     * helper method to create an email-address from a String
     *
     * @param addr the string with one mail address
     * @param exceptionConsumer a consumer for exception
     * @return the generated InternetAddress or null
     */
    public InternetAddress getEmailAddress( final String addr, Consumer<Exception> exceptionConsumer )
    {
        InternetAddress ia = null;
        if( addr != null )
        {
            try
            {
                String realAddress = addr;
                // trim() does not remove U+00A0, so non-breaking spaces are turned into plain
                // spaces first.
                realAddress = realAddress.replace( '\u00A0', ' ' );
                int posOfStart = realAddress.lastIndexOf( '<' );
                int posOfEnd = realAddress.lastIndexOf( '>' );
                if( posOfStart > -1 )
                {// search email address
                    if( posOfEnd > posOfStart )
                    {// remove name
                        realAddress = realAddress.substring( posOfStart + 1, posOfEnd );
                    }
                    else
                    {// remove name and close >
                        realAddress = realAddress.substring( posOfStart + 1 );
                    }
                }
                else if( posOfEnd > -1 )
                {// remove name and close >
                    realAddress = realAddress.substring( 0, posOfEnd );
                }
                realAddress = realAddress.trim();
                // The true flag requests strict syntax checking, and any rejection lands in the
                // catch below.
                ia = new InternetAddress( realAddress, true );
            }
            catch( Exception ex )
            {
                if( exceptionConsumer != null )
                {
                    exceptionConsumer.accept( ex );
                }
            }
        }
        // Null when addr is null or parsing failed.
        return ia;
    }
}
