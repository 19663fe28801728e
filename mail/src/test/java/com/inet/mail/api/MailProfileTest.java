/*
 * Checks how MailProfile picks its profile: from the SMTP provider key of the host configuration,
 * and, for the list of available profiles, from the plugins and OAuth providers in system
 * properties. availableProfiles loads MailProfile anew in its own class loader so its once-read
 * state starts fresh, then restores both properties.
 */
package com.inet.mail.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.mail.TestHost;
import com.inet.mail.api.profiles.GmailProfile;
import com.inet.mail.api.profiles.MailProfile;
import com.inet.mail.api.profiles.Office365AppOnlyProfile;
import com.inet.mail.structure.MailStructureProvider;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MailProfileTest
{

    @TempDir
    Path folder;

    @Test
    public void profileFromConfiguration()
    {
        TestHost.start( folder, "" );
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // With no provider configured there is no profile; "custom" below gives none either.
        assertNull( MailProfile.getProfile() );
        config.put( MailStructureProvider.smtpProviderKey, "google" );
        assertInstanceOf( GmailProfile.class, MailProfile.getProfile() );
        config.put( MailStructureProvider.smtpProviderKey, "office365appmode" );
        assertInstanceOf( Office365AppOnlyProfile.class, MailProfile.getProfile() );
        config.put( MailStructureProvider.smtpProviderKey, "custom" );
        assertNull( MailProfile.getProfile() );
    }

    /**
     * The names of the available profiles in a host started anew with the given plugins, since
     * MailProfile reads once whether the OAuth plugin is loaded.
     */
    private static List<String> availableProfiles( String plugins, String providers ) throws Exception
    {
        // A property that was unset is restored as an empty string, not removed.
        String oldPlugins = System.getProperty( "host.plugins", "" );
        String oldProviders = System.getProperty( "host.oauth.providers", "" );
        System.setProperty( "host.plugins", plugins );
        System.setProperty( "host.oauth.providers", providers );
        List<URL> urls = new ArrayList<>();
        for( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
        {
            urls.add( Paths.get( entry ).toUri().toURL() );
        }
        // The parent is the platform loader, so the test's own classes, MailProfile among them,
        // are loaded again from the class path instead of being shared.
        try( URLClassLoader loader = new URLClassLoader( urls.toArray( new URL[0] ), ClassLoader.getPlatformClassLoader() ) )
        {
            Class<?> profile = loader.loadClass( MailProfile.class.getName() );
            List<String> names = new ArrayList<>();
            // Called by reflection, since the loaded class is not the MailProfile this test was
            // compiled against and can't be cast to it.
            for( Object available : (List<?>)profile.getMethod( "getAvailableProfiles" ).invoke( null ) )
            {
                names.add( (String)profile.getMethod( "getName" ).invoke( available ) );
            }
            // Sorted so the comparison doesn't depend on the order the profiles come back in.
            Collections.sort( names );
            return names;
        }
        finally
        {
            System.setProperty( "host.plugins", oldPlugins );
            System.setProperty( "host.oauth.providers", oldProviders );
        }
    }

    @Test
    public void availableProfiles() throws Exception
    {
        // Providers "google,office365" yield four profiles, msn and office365appmode among them;
        // "google, other" yields only google; without the OAuth plugin there are none, whatever
        // the providers.
        assertEquals( List.of( "google", "msn", "office365", "office365appmode" ), availableProfiles( "oauth.connection", "google,office365" ) );
        assertEquals( List.of( "google" ), availableProfiles( "oauth.connection", "google, other" ) );
        assertEquals( List.of(), availableProfiles( "", "google,office365" ) );
    }
}
