/*
 * Preset for signing in as a user that supplies the SMTP and IMAP hosts and space-separated scopes
 * including offline_access. It inherits ports 587 and 993, STARTTLS and SSL, XOAUTH2 and a
 * provider id equal to its name, and the msn and office365appmode profiles extend it.
 */
package com.inet.mail.api.profiles;

import javax.annotation.Nonnull;

/**
 * The profile for Office365 mail servers, authenticating as user
 */
public class Office365Profile extends MailProfile
{
  @Override
  @Nonnull
  public String getName()
  {
    return "office365";
  }

  @Override
  @Nonnull
  public String getDisplayName()
  {
    return "Office 365 (As User)";
  }

  @Override
  @Nonnull
  public String getSmtpHost()
  {
    return "smtp.office365.com";
  }

  @Override
  @Nonnull
  public String getSmtpScopes()
  {
    return "offline_access https://outlook.office.com/SMTP.Send";
  }

  @Override
  @Nonnull
  public String getImapHost()
  {
    return "outlook.office365.com";
  }

  @Override
  @Nonnull
  public String getImapScopes()
  {
    return "offline_access https://outlook.office.com/IMAP.AccessAsUser.All";
  }
}
