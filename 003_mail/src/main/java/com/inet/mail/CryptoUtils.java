package com.inet.mail;

import java.security.Provider;
import java.security.SecureRandom;

import javax.annotation.Nonnull;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * Used for factories and frequently used variables
 */
public class CryptoUtils
{

    /**
     * Shared secure random instance
     */
    public static final SecureRandom secureRandom = new SecureRandom();

    private static Provider provider = null;


    /**
     * The default BC provider
     * 
     * @return never null
     */
    public static @Nonnull Provider getProvider()
    {
        // Created on first call and cached. Reading into a local first makes the returned value
        // the same one that was checked for null.
        Provider p = provider;
        if( p == null )
        {
            provider = p = new BouncyCastleFipsProvider();
        }
        return p;
    }
}
