/*
 * Profile "office365" for signing in as a user, with Office 365 SMTP and IMAP host names and
 * delegated scopes that include offline_access. Port, encryption and XOAUTH2 come from
 * MailProfile, and MsnProfile and Office365AppOnlyProfile extend this class.
 */
package com.inet.mail.api.profiles;

import javax.annotation.Nonnull;

public class Office365Profile extends MailProfile
{

    @Override
    public @Nonnull String getName()
    {
        return "office365";
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return "Office 365 (As User)";
    }

    @Override
    public @Nonnull String getSmtpHost()
    {
        return "smtp.office365.com";
    }

    @Override
    public @Nonnull String getSmtpScopes()
    {
        return "offline_access https://outlook.office.com/SMTP.Send";
    }

    @Override
    public @Nonnull String getImapHost()
    {
        return "outlook.office365.com";
    }

    @Override
    public @Nonnull String getImapScopes()
    {
        return "offline_access https://outlook.office.com/IMAP.AccessAsUser.All";
    }

}
