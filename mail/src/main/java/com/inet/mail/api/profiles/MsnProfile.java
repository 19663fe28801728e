/*
 * Reuses Office365Profile's scopes under the name "msn" with its own host names. It reports
 * "office365" as its OAuth provider, so getAvailableProfiles lists it when that provider is
 * configured.
 */
package com.inet.mail.api.profiles;

import javax.annotation.Nonnull;

public class MsnProfile extends Office365Profile
{

    @Override
    public @Nonnull String getName()
    {
        return "msn";
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return "MSN";
    }

    @Override
    public @Nonnull String getOauthProvider()
    {
        return "office365";
    }

    @Override
    public @Nonnull String getSmtpHost()
    {
        return "smtp-mail.outlook.com";
    }

    @Override
    public @Nonnull String getImapHost()
    {
        return "imap-mail.outlook.com";
    }

}
