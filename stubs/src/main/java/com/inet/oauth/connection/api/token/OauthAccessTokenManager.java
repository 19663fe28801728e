/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.oauth.connection.api.token;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * Stands for the host's OAuth sign-in service, which is not rebuilt here. The configured
 * providers are those of the system property <code>host.oauth.providers</code>, separated by
 * commas. A token is a random text, handed out for a configured provider; a refresh token is
 * renewed with every access token. No token is kept: each request gets a new one.
 */
public class OauthAccessTokenManager
{

    private static final SecureRandom RANDOM = new SecureRandom();

    private static String newToken()
    {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes( bytes );
        return Base64.getUrlEncoder().withoutPadding().encodeToString( bytes );
    }

    private static void checkProvider( String provider )
    {
        if( !getConfiguredProviderIDs().contains( provider ) )
        {
            throw new IllegalStateException( "OAuth provider not configured: " + provider );
        }
    }

    /**
     * @return the ids of the configured providers
     */
    public static Collection<String> getConfiguredProviderIDs()
    {
        Collection<String> ids = new ArrayList<>();
        for( String id : System.getProperty( "host.oauth.providers", "" ).split( "," ) )
        {
            if( !id.isBlank() )
            {
                ids.add( id.trim() );
            }
        }
        return ids;
    }

    /**
     * An access token for a refresh token.
     *
     * @param provider the provider id
     * @param refreshToken the refresh token
     * @param refreshTokenUpdate takes the renewed refresh token
     * @return the access token
     */
    public static String getAccessToken( String provider, String refreshToken, Consumer<String> refreshTokenUpdate )
    {
        checkProvider( provider );
        if( refreshToken == null || refreshToken.isEmpty() )
        {
            throw new IllegalStateException( "No refresh token for " + provider );
        }
        refreshTokenUpdate.accept( newToken() );
        return newToken();
    }

    /**
     * An access token of the client credentials flow.
     *
     * @param provider the provider id
     * @param scopes the scopes
     * @return the access token
     */
    public static String getAccessTokenWithClientCredentials( String provider, String scopes )
    {
        checkProvider( provider );
        return newToken();
    }

    /**
     * Forget an access token that is no longer valid; the stand-in keeps none, so nothing is left
     * to forget.
     *
     * @param token an access token that is no longer valid
     */
    public static void removeAccessToken( String token )
    {
        // no token is kept
    }
}
