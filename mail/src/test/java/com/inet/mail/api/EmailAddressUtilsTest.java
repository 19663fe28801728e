/*
 * Tests the EmailAddressHelper the plugin registers: address checks, lenient extraction of a
 * single address, choosing the first valid address from a list, and isAvailable. isAvailable needs
 * an SMTP host or mail profile, a sender that parses as an address, and a user email field with at
 * least one valid address.
 */
package com.inet.mail.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.mail.TestHost;
import com.inet.mail.structure.MailStructureProvider;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.mail.internet.AddressException;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class EmailAddressUtilsTest
{

    @TempDir
    Path folder;

    @Test
    public void addresses() throws Exception
    {
        TestHost.start( folder, "" );
        // The registered helper; the cast below relies on EmailAddressUtils being the one
        // registered, which MailServerPluginTest asserts.
        EmailAddressHelper helper = EmailAddressHelper.get();
        assertTrue( helper.testEmailAddressString( "Bob Builder <bob@example.org>" ) );
        assertFalse( helper.testEmailAddressString( "bob at example.org" ) );
        assertFalse( helper.testEmailAddressString( null ) );
        helper.validateSingleAddress( "bob@example.org" );
        assertThrows( AddressException.class, () -> helper.validateSingleAddress( "bob@@example.org" ) );

        EmailAddressUtils utils = (EmailAddressUtils)helper;
        assertEquals( "bob@example.org", utils.getEmailAddress( "Bob <bob@example.org>", null ).getAddress() );
        // A missing closing bracket still yields the address.
        assertEquals( "bob@example.org", utils.getEmailAddress( "Bob <bob@example.org", null ).getAddress() );
        // Non-breaking spaces and a stray ">" around the address are removed.
        assertEquals( "bob@example.org", utils.getEmailAddress( "\u00a0bob@example.org>\u00a0", null ).getAddress() );

        // Entries may be separated by ";" or ","; the invalid "no address" is skipped and the
        // display name is dropped. When no entry is valid, as in "a; b", the result is null.
        assertEquals( "carol@example.org", helper.getFirstEmailAddress( "no address; Carol <carol@example.org>, dave@example.org" ) );
        assertNull( helper.getFirstEmailAddress( "a; b" ) );
    }

    @Test
    public void isAvailable()
    {
        TestHost.start( folder, "" );
        EmailAddressHelper helper = EmailAddressHelper.get();
        GUID bob = GUID.generateNew();
        GUID nobody = GUID.generateNew();
        UserManager.getInstance().addUserAccount( new UserAccount( bob, Map.of( UsersAndGroups.FIELD_EMAIL, "none; Bob <bob@example.org>" ) ) );
        UserManager.getInstance().addUserAccount( new UserAccount( nobody, Map.of( UsersAndGroups.FIELD_EMAIL, "none" ) ) );
        Configuration config = ConfigurationManager.getInstance().getCurrent();

        // Each following step adds one condition: first no SMTP host, then host but no sender,
        // then a sender that does not parse. Only with a valid sender does bob, whose field holds
        // a valid address after an invalid one, become available.
        assertFalse( helper.isAvailable( bob ) );
        config.put( ConfigKey.MAIL_SMTPHOST, "localhost" );
        assertFalse( helper.isAvailable( bob ) );
        config.put( ConfigKey.MAIL_SENDER, "not an address" );
        assertFalse( helper.isAvailable( bob ) );
        config.put( ConfigKey.MAIL_SENDER, "host@example.org" );
        assertTrue( helper.isAvailable( bob ) );
        // The user whose field holds no valid address is never available.
        assertFalse( helper.isAvailable( nobody ) );
        // a mail profile counts as configured SMTP
        config.put( ConfigKey.MAIL_SMTPHOST, null );
        assertFalse( helper.isAvailable( bob ) );
        // With the host removed, setting only the profile key makes bob available again.
        config.put( MailStructureProvider.smtpProviderKey, "google" );
        assertTrue( helper.isAvailable( bob ) );
    }
}
