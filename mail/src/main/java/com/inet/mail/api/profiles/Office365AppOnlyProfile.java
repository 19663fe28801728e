/*
 * Variant of Office365Profile for access as an application rather than as a user. It keeps the
 * parent's host names and ports and the "office365" OAuth provider, but requests the .default
 * scope and uses XOAUTH2_CLIENT_CREDENTIALS authentication.
 */
package com.inet.mail.api.profiles;

import com.inet.mail.api.MailAuthenticationMethod;

import javax.annotation.Nonnull;

/**
 * Mail profile configuration that connects as application without user.
 */
public class Office365AppOnlyProfile extends Office365Profile
{

    @Override
    public @Nonnull String getName()
    {
        return "office365appmode";
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return "Office 365 (App-Only)";
    }

    /**
     * Without this override the inherited default would return getName(), here "office365appmode",
     * and the profile would match a different provider ID.
     */
    @Override
    public @Nonnull String getOauthProvider()
    {
        return "office365";
    }

    @Override
    public @Nonnull String getSmtpScopes()
    {
        return "https://outlook.office365.com/.default";
    }

    @Override
    public @Nonnull String getImapScopes()
    {
        return "https://outlook.office365.com/.default";
    }

    @Override
    public @Nonnull MailAuthenticationMethod getAuthenticationMethod()
    {
        return MailAuthenticationMethod.XOAUTH2_CLIENT_CREDENTIALS;
    }
}
