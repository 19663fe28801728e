/*
 * Describes a preset mail server setup: a profile's name, display name, OAuth provider id, SMTP
 * and IMAP host, port, encryption and scopes, and its authentication method. The defaults are port
 * 587 with STARTTLS for SMTP, 993 with SSL for IMAP, XOAUTH2 sign-in and a provider id equal to
 * the profile name. Four instances are created once at class initialization and kept in an
 * unmodifiable map keyed by name. getProfile() resolves the name held in the mail profile config
 * value through that map. getAvailableProfiles offers only profiles whose provider id is among the
 * configured OAuth provider IDs, and none when the oauth.connection plugin is not loaded.
 */
package com.inet.mail.api.profiles;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.mail.api.MailAuthenticationMethod;
import com.inet.mail.api.MailEncryption;
import com.inet.mail.structure.MailMessageTranslator;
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

@InternalApi
public abstract class MailProfile
{

  /**
   * Holds the name of the chosen profile; it is read again on every getProfile() call rather than
   * cached here.
   */
  static final ConfigValue<String> providerConfig = new ConfigValue<>( MailMessageTranslator.MAIL_PROFILE );

  /**
   * Evaluated once when the class loads, so the plugin check is not repeated later.
   */
  public static final boolean XOAUTH2 = ServerPluginManager.getInstance().isPluginLoaded( "oauth.connection" );

  @Nonnull
  public abstract String getName();

  @Nonnull
  public abstract String getDisplayName();

  @Nonnull
  public String getOauthProvider()
  {
    return getName();
  }

  @Nonnull
  public abstract String getSmtpHost();

  @Nonnull
  public String getSmtpPort()
  {
    return "587";
  }

  @Nonnull
  public abstract String getSmtpScopes();

  @Nonnull
  public MailEncryption getSmtpEncryption()
  {
    return MailEncryption.STARTTLS;
  }

  @Nonnull
  public abstract String getImapHost();

  @Nonnull
  public String getImapPort()
  {
    return "993";
  }

  @Nonnull
  public MailEncryption getImapEncryption()
  {
    return MailEncryption.SSL;
  }

  @Nonnull
  public abstract String getImapScopes();

  @Nonnull
  public MailAuthenticationMethod getAuthenticationMethod() {
    return MailAuthenticationMethod.XOAUTH2;
  }

  @Nonnull
    private static Map<@Nonnull String, @Nonnull MailProfile> createProfilesByName()
  {
    // Collectors.toMap throws IllegalStateException if two profiles report the same name, which
    // would fail class initialization.
    return Collections.unmodifiableMap( Arrays.asList( new GenericMailProfile(), new MsnProfile(), new Office365Profile(), new Office365AppModeProfile() ).stream().collect( Collectors.toMap( MailProfile::getName, p -> p ) ) );
  }

  private static final Map<@Nonnull String, @Nonnull MailProfile> profilesByName = createProfilesByName();

  /**
   * Get the configured profile
   *
   * @return the configured profile
   */
  @Nullable
  public static MailProfile getProfile()
  {
    return getProfile( providerConfig.get() );
  }

  /**
   * Get the requested profile by name
   *
   * @param profileName the name of the profile
   * @return the profile or null if there is none with this name
   */
  @Nullable
  public static MailProfile getProfile( String profileName )
  {
    return profilesByName.get( profileName );
  }

  /**
   * Get all available profiles
   *
   * @return the available profiles
   */
  @Nonnull
  public static List<MailProfile> getAvailableProfiles()
  {
    List<MailProfile> list = new ArrayList<MailProfile>();
    if( XOAUTH2 )
    {
      Collection<String> configuredValues = OauthAccessTokenManager.getConfiguredProviderIDs();
      for( String providerId : configuredValues )
      {
        // One provider ID can match several profiles: "office365" adds office365, msn and
        // office365appmode, in the map's iteration order.
        for( MailProfile mailProfile : profilesByName.values() )
        {
          if( Objects.equals( mailProfile.getOauthProvider(), providerId ) )
          {
            list.add( mailProfile );
          }
        }
      }
    }
    return list;
  }
}
