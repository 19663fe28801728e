/*
 * Inherits scopes, ports, encryption and XOAUTH2 sign-in from the office365 profile and replaces
 * only the name, the display name and both hosts. It reports "office365" as its OAuth provider, so
 * it is offered whenever that provider is configured.
 */
package com.inet.mail.api.profiles;

import javax.annotation.Nonnull;

/**
 * A profile for MSN mail servers
 */
public class MsnProfile extends Office365Profile
{
  @Override
  @Nonnull
  public String getName()
  {
    return "msn";
  }

  @Override
  @Nonnull
  public String getDisplayName()
  {
    return "MSN";
  }

  @Override
  @Nonnull
  public String getOauthProvider()
  {
    return "office365";
  }

  @Override
  @Nonnull
  public String getSmtpHost()
  {
    return "smtp-mail.outlook.com";
  }

  @Override
  @Nonnull
  public String getImapHost()
  {
    return "imap-mail.outlook.com";
  }
}
