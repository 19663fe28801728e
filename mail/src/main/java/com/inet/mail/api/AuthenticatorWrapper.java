/*
 * Supplies mail login credentials on demand. When a server asks for authentication, the wrapper
 * pairs the Authenticator's default user name with the password the supplier returns at that
 * moment.
 */
package com.inet.mail.api;

import com.inet.annotations.InternalApi;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Wrapper to use a supplier for the password.
 */
@InternalApi
public final class AuthenticatorWrapper extends Authenticator
{

    private Supplier<String> passwordFactory;

    /**
     * @param passwordFactory the password supplier
     */
    public AuthenticatorWrapper(@Nonnull Supplier<String> passwordFactory)
    {
        this.passwordFactory = passwordFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        // The supplier is queried on every request, so a changed password is used without creating
        // a new wrapper.
        return new PasswordAuthentication(getDefaultUserName(), passwordFactory.get());
    }

}
