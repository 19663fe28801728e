package com.inet.mail;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.persistence.PersistenceEntry;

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

    /**
     * The secret of this installation for the stored keys, certificates and passphrases, set in the
     * host configuration apart from the persistence; without it they are encrypted with the
     * passwords of the code alone
     */
    public static final ConfigKey storeSecretKey = new ConfigKey( "mail.storesecret", null, String.class );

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

    /**
     * The entry whose value is encrypted with the password together with the secret of this
     * installation. A value stored before the secret was set is read with the password alone.
     *
     * @param entry the entry
     * @param password the password
     * @param salt the salt
     * @param write true to write a new value, which is always encrypted with the secret if one is set
     * @return the encrypted entry
     */
    public static @Nonnull PersistenceEntry getCryptoEntry( @Nonnull PersistenceEntry entry, @Nonnull String password, byte @Nonnull [] salt, boolean write )
    {
        String secret = ConfigurationManager.getInstance().getCurrent().get( storeSecretKey );
        if( secret == null )
        {
            return entry.getCryptoInstance( password.toCharArray(), salt );
        }
        PersistenceEntry crypto = entry.getCryptoInstance( ( secret + password ).toCharArray(), salt );
        try
        {
            if( !write )
            {
                crypto.getBytes();
            }
            return crypto;
        }
        catch( IllegalStateException e )
        {
            return entry.getCryptoInstance( password.toCharArray(), salt );
        }
    }
}
