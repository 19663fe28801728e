/*
 * Supplies fixed Gmail connection settings for a mail profile: an identifier, a display label, the
 * SMTP and IMAP host names, and the access scope each of the two protocols requests.
 */
package com.inet.mail.api.profiles;

import javax.annotation.Nonnull;

/**
 * Implement the Google Profile for the configuration
 */
public class GoogleProfile extends MailProfile {

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getName() {
    return "google";
  }

  /**
   * Returns the human-readable label, which is separate from the lowercase identifier that getName
   * returns.
   */
  @Nonnull
  @Override
  public String getDisplayName() {
    return "Gmail";
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getSmtpHost() {
    return "smtp.gmail.com";
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getSmtpScopes() {
    // Matches the string from getImapScopes, so sending and reading mail both request the same
    // access scope.
    return "https://mail.google.com/";
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getImapHost() {
    return "imap.gmail.com";
  }

  /**
   * {@inheritDoc}
   */
  @Nonnull
  @Override
  public String getImapScopes() {
    return "https://mail.google.com/";
  }

}
