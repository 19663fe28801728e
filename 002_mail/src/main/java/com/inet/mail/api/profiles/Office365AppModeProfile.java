/*
 * Variant of the office365 preset for app-only sign-in that keeps the inherited hosts, ports and
 * encryption. It requests the same single default scope for SMTP and IMAP and uses the
 * client-credentials authentication method.
 */
package com.inet.mail.api.profiles;

import com.inet.mail.api.MailAuthenticationMethod;

import javax.annotation.Nonnull;

/**
 * A profile for Office365 mail servers using app only authentication
 */
public class Office365AppModeProfile extends Office365Profile
{
  @Override
  @Nonnull
  public String getName()
  {
    return "office365appmode";
  }

  @Override
  @Nonnull
  public String getDisplayName()
  {
    return "Office 365 (App-Only)";
  }

  @Override
  @Nonnull
  public String getOauthProvider()
  {
    // Without this override the inherited default would return "office365appmode", which
    // getAvailableProfiles would not match against the shared provider ID.
    return "office365";
  }

  @Override
  @Nonnull
  public String getSmtpScopes() {
    return "https://outlook.office365.com/.default";
  }

  @Override
  @Nonnull
  public String getImapScopes()
  {
    return "https://outlook.office365.com/.default";
  }

  @Override
  @Nonnull
  public MailAuthenticationMethod getAuthenticationMethod() {
    return MailAuthenticationMethod.XOAUTH2_CLIENT_CREDENTIALS;
  }
}
