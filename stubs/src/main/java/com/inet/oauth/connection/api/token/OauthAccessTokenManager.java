/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.oauth.connection.api.token;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stands for the host's OAuth sign-in service, which is not rebuilt here. The configured
 * providers are those of the system property <code>host.oauth.providers</code>, separated by
 * commas. A token is a random text, handed out for a configured provider; a refresh token is
 * renewed with every access token.
 */
public class OauthAccessTokenManager
{

    private static final SecureRandom        RANDOM = new SecureRandom();

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private static String newToken( String provider )
    {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes( bytes );
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString( bytes );
        TOKENS.put( token, provider );
        return token;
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
        refreshTokenUpdate.accept( newToken( provider ) );
        return newToken( provider );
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
        return newToken( provider );
    }

    /**
     * @param token an access token
     * @return true if it was handed out and not removed
     */
    public static boolean isValid( String token )
    {
        return token != null && TOKENS.containsKey( token );
    }

    /**
     * @param token an access token that is no longer valid
     */
    public static void removeAccessToken( String token )
    {
        if( token != null )
        {
            TOKENS.remove( token );
        }
    }
}
