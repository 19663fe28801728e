package com.inet.mail.api.profiles;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.mail.api.MailAuthenticationMethod;
import com.inet.mail.api.MailEncryption;
import com.inet.mail.structure.MailStructureProvider;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mail Profile with dedicated configuration for specific mail providers.
 */
@InternalApi
public abstract class MailProfile
{

    /**
     * Whether the oauth.connection plugin is loaded. Determines whether XOAUTH2 is available.
     */
    public static final boolean XOAUTH2 = ServerPluginManager.getInstance().isPluginLoaded( "oauth.connection" );

    /**
     * Its value names the current profile. A value matching no profile name means a custom setup,
     * and getProfile returns null.
     */
    static final ConfigValue<String> defaultProviderSetting = new ConfigValue<>( MailStructureProvider.smtpProviderKey );

    /**
     * Built once at class load and keyed by getName. Collectors.toMap throws IllegalStateException
     * on duplicate keys, so profile names must be unique.
     */
    private static final Map<@Nonnull String, @Nonnull MailProfile> profilesByName = buildProfileMap();

    private static @Nonnull Map<@Nonnull String, @Nonnull MailProfile> buildProfileMap()
    {
        List<MailProfile> profiles = Arrays.asList( new GmailProfile(), new MsnProfile(), new Office365Profile(), new Office365AppOnlyProfile() );
        return Collections.unmodifiableMap( profiles.stream().collect( Collectors.toMap( MailProfile::getName, p -> p ) ) );
    }

    /**
     * Retrieves the profile that is currently used.
     *
     * @return current profile. <tt>null</tt> for custom profile
     */
    public static @Nullable MailProfile getProfile()
    {
        return getProfile( defaultProviderSetting.get() );
    }

    /**
     * Null when no profile has this name.
     */
    public static @Nullable MailProfile getProfile( String name )
    {
        return profilesByName.get( name );
    }

    /**
     * Retrieves a list of Mail Profiles whose OAuth provider is configured.
     *
     * @return list with profiles that are valid for usage.
     */
    public static @Nonnull List<MailProfile> getAvailableProfiles()
    {
        List<MailProfile> availableProfiles = new ArrayList<>();
        // Without the oauth.connection plugin the list is always empty, and
        // OauthAccessTokenManager is never touched.
        if( XOAUTH2 )
        {
            Collection<String> configuredProviderIDs = OauthAccessTokenManager.getConfiguredProviderIDs();
            // A profile is added once for each configured ID that matches its provider. ID
            // "office365" alone adds Office365Profile, MsnProfile and Office365AppOnlyProfile, in
            // the map's unspecified order.
            for( String providerId : configuredProviderIDs )
            {
                profilesByName.values().stream()
                    .filter( profile -> Objects.equals( profile.getOauthProvider(), providerId ) )
                    .forEach( availableProfiles::add );
            }
        }
        return availableProfiles;
    }

    /**
     * Getter for the name of this profile, which is used as identifier. It should only contain digits and letters in
     * lower case.
     *
     * @return name of the profile
     */
    public abstract @Nonnull String getName();

    /**
     * Getter for the name of this profile, which is used as for display. It should be human-readable.
     *
     * @return name of the profile for display
     */
    public abstract @Nonnull String getDisplayName();

    /**
     * Getter for the name of the OAuth provider. This name should match a provider ID used in oauth configurations to
     * authorize against this provider. Defaults to the profile name.
     *
     * @return name of the OAuth provider
     */
    public @Nonnull String getOauthProvider()
    {
        return getName();
    }

    /**
     * Getter for the SMTP host name.
     *
     * @return hostname for SMTP
     */
    public abstract @Nonnull String getSmtpHost();

    /**
     * Getter for the SMTP port. If not overridden, the port defaults to 587
     *
     * @return port for SMTP
     */
    public @Nonnull String getSmtpPort()
    {
        return "587";
    }

    /**
     * Getter for the SMTP scopes.
     *
     * @return scopes for SMTP
     */
    public abstract @Nonnull String getSmtpScopes();

    /**
     * Getter for the SMTP encryption method. If not overridden, the encryption defaults to STARTTLS
     *
     * @return encryption for SMTP
     */
    public @Nonnull MailEncryption getSmtpEncryption()
    {
        return MailEncryption.STARTTLS;
    }

    /**
     * Getter for the IMAP host name.
     *
     * @return hostname for IMAP
     */
    public abstract @Nonnull String getImapHost();

    /**
     * Getter for the IMAP port. If not overridden, the port defaults to 993
     *
     * @return port for IMAP
     */
    public @Nonnull String getImapPort()
    {
        return "993";
    }

    /**
     * Getter for the IMAP encryption method. If not overridden, the encryption defaults to SSL
     *
     * @return encryption for IMAP
     */
    public @Nonnull MailEncryption getImapEncryption()
    {
        return MailEncryption.SSL;
    }

    /**
     * Getter for the IMAP scopes.
     *
     * @return scopes for IMAP
     */
    public abstract @Nonnull String getImapScopes();

    /**
     * Getter for the authentication method. If not overridden, the authentication method defaults to XOAUTH2
     *
     * @return authentication method for the profile
     */
    public @Nonnull MailAuthenticationMethod getAuthenticationMethod()
    {
        return MailAuthenticationMethod.XOAUTH2;
    }

}
