/*
 * Supplies the profile named "google" with fixed Gmail SMTP and IMAP host names and one scope used
 * for both. Port, encryption, OAuth provider name and XOAUTH2 authentication come from
 * MailProfile's defaults: 587 with STARTTLS, and 993 with SSL.
 */
package com.inet.mail.api.profiles;

import javax.annotation.Nonnull;

public class GmailProfile extends MailProfile
{

    @Override
    public @Nonnull String getName()
    {
        return "google";
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return "Gmail";
    }

    @Override
    public @Nonnull String getSmtpHost()
    {
        return "smtp.gmail.com";
    }

    @Override
    public @Nonnull String getSmtpScopes()
    {
        return "https://mail.google.com/";
    }

    @Override
    public @Nonnull String getImapHost()
    {
        return "imap.gmail.com";
    }

    @Override
    public @Nonnull String getImapScopes()
    {
        return "https://mail.google.com/";
    }

}
