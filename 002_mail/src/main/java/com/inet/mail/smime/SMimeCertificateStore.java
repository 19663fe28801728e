package com.inet.mail.smime;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.error.ErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.mail.CryptoUtils;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.structure.MailStructureProvider;
import com.inet.notification.NotificationManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.X509TrustedCertificateBlock;

/**
 * class to handle all certificate relevant task
 */
public class SMimeCertificateStore
{
    /**
     * Config key for "always signed messages with the own certificate"
     */
    @Nonnull
    public static final ConfigKey SIGNED_CONFIG_KEY = new ConfigKey( "smime.signed", "true", Boolean.class );

    /**
     * Config key for "always encrypt messages with the public key of the recipent, if available"
     */
    @Nonnull
    public static final ConfigKey ENCRYPTION_CONFIG_KEY = new ConfigKey( "smime.encryption", "true", Boolean.class );

    /**
     * A cache for the private keys accessed by {@link #findPrivateKey(CertificateIssuerKey)}.
     */
    private static ConcurrentHashMap<CertificateIssuerKey, PrivateKey> privateKeyCache;

    /**
     * key = the from address, value = combines the certificate with the private key.
     */
    private static final ConcurrentHashMap<String, KeyMaterial> certificateCache =
        new ConcurrentHashMap<>();

    static final I18nMessages MSG = new I18nMessages(
        "com.inet.mail.structure.i18n.ConfigStructure",
        SMimeCertificateStore.class );

    /**
     * True when the date is less than one hour (3,600,000 ms) ahead, including dates already past.
     * Such certificates are skipped when saving, looking up and signing.
     */
    private static Predicate<Date> isExpiringSoon = date -> date.getTime() < System.currentTimeMillis() + 60 * 60 * 1000;

    /**
     * Get the {@link PersistenceEntry} folder where the private or the public certificates are stored.
     * 
     * @param publicCert true for the folder of the public certificates
     * @return the folder (e.g. /smime/private)
     */
    @Nonnull
    private static PersistenceEntry getFolder( boolean publicCert )
    {
        return Persistence.getInstance().resolve( publicCert ? "/smime/public" : "/smime/private" );
    }

    @Nonnull
    private static String encodeAddress( @Nonnull String address )
    {
        // The address is lowercased, so lookups ignore its case. listCertificateInfos decodes the
        // unpadded Base64 back, which yields the lowercased address.
        return Base64.getEncoder().withoutPadding().encodeToString( address.toLowerCase().getBytes( StandardCharsets.UTF_8 ) );
    }

    @Nonnull
    private static PersistenceEntry getAddressFolder( boolean publicCert, @Nonnull String address )
    {
        return getFolder( publicCert ).resolve( encodeAddress( address ) );
    }

    @Nonnull
    private static PersistenceEntry getCertificateEntry( boolean publicCert, @Nonnull String address, long expired )
    {
        final PersistenceEntry folder = getAddressFolder( publicCert, address );
        // Entry names are the expiry in milliseconds; listCertificateInfos parses them back with
        // Long.parseLong.
        PersistenceEntry cert = folder.resolve( String.valueOf( expired ) );
        return openEncrypted( cert );
    }

    @Nonnull
    private static PersistenceEntry openEncrypted( @Nonnull PersistenceEntry entry )
    {
        String name = entry.getName();
        // The entry's own name is passed, with the secret of the installation, as both the char and
        // the byte parameter. All reads and writes of certificate data in this class go through here.
        return CryptoUtils.getCryptoEntry( entry, name, name.getBytes( StandardCharsets.UTF_8 ), false );
    }

    /**
     * Get a list of all certificates for all configured keys
     *
     * @param publicCert true if only public certificates available
     * @return the list
     */
    @Nonnull
    public static List<CertificateInfo> listCertificateInfos( boolean publicCert )
    {
        final PersistenceEntry folder = getFolder( publicCert );
        ArrayList<CertificateInfo> list = new ArrayList<>();
        Base64.Decoder decoder = Base64.getDecoder();
        // There is one subfolder per encoded address, and one child per certificate named by its
        // expiry.
        for( PersistenceEntry sub : folder.getChildren() )
        {
            for( PersistenceEntry cert : sub.getChildren() )
            {
                // A folder name that is not Base64, or a child name that is not a number, is
                // logged and skipped instead of thrown.
                try
                {
                    String email = new String( decoder.decode( sub.getName() ), StandardCharsets.UTF_8 );
                    list.add( new CertificateInfo( email, Long.parseLong( cert.getName() ) ) );
                }
                catch( Exception e )
                {
                    BaseEmail.LOGGER.error( e );
                }
            }
        }
        // List.sort is stable, so certificates of one address keep their storage order.
        list.sort( Comparator.comparing( CertificateInfo::getAddress ) );
        return list;
    }

    /**
     * Remove a certificate
     *
     * @param publicCert true to remove a public certificate
     * @param email the email address
     * @param expired the expired of the certificate
     */
    public static void removeCertificate( boolean publicCert, @Nonnull String email, long expired )
    {
        getFolder( publicCert ).resolve( encodeAddress( email ) ).resolve( String.valueOf( expired ) ).deleteValue();
        // Private keys may have changed, so the key map is rebuilt from storage on next use and
        // the signer for this address is looked up again.
        if( !publicCert )
        {
            // remove the cached info
            privateKeyCache = null;
            certificateCache.keySet().removeIf( email::equalsIgnoreCase );
        }
    }

    /**
     * Parse a certificate byte[]
     * 
     * @param data the binaries
     * @return the {@link X509Certificate}
     */
    @Nonnull
    public static X509Certificate parseCertificate( byte[] data )
    {
        try
        {
            CertificateFactory factory = CertificateFactory.getInstance( "X.509" );
            // First tries the platform parser, which reads DER and plain PEM certificates.
            try
            {
                return (X509Certificate)factory.generateCertificate( new FastByteArrayInputStream( data ) );
            }
            catch( Exception e )
            {
                // Fallback for PEM blocks the factory rejects, such as trusted-certificate blocks.
                // The first certificate found is returned.
                try( PEMParser pemParser = new PEMParser( new InputStreamReader( new FastByteArrayInputStream( data ) ) ) )
                {
                    Object object;
                    while( ( object = pemParser.readObject() ) != null )
                    {
                        if( object instanceof X509TrustedCertificateBlock )
                        {
                            object = ( (X509TrustedCertificateBlock)object ).getCertificateHolder();
                        }
                        if( object instanceof X509CertificateHolder )
                        {
                            return new JcaX509CertificateConverter().getCertificate( (X509CertificateHolder)object );
                        }
                    }
                }
                // The PEM data held no certificate, so the factory's original error is reported.
                throw e;
            }
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Save a certificate. Other certificates of the same address are removed.
     *
     * @param cert the certificate
     * @param forceSave to save also a certificate that expires soon
     * @return the info object or null, if the certificate expires soon and forceSave is false
     */
    public static CertificateInfo saveCertificate( X509Certificate cert, boolean forceSave )
    {
        try
        {
            // Created first so a certificate without an email address fails before anything is
            // stored.
            CertificateInfo info = createCertificateInfo( cert );
            if( !forceSave )
            {
                // Nothing is written for a certificate expiring within the hour unless forced.
                if( isExpiringSoon.test( cert.getNotAfter() ) )
                {
                    return null;
                }
            }
            PersistenceEntry entry = getCertificateEntry( true, info.getAddress(), cert.getNotAfter().getTime() );
            entry.setBytes( cert.getEncoded() );

            // remove the other certificates of this address
            PersistenceEntry parent = entry.getParent();
            // Deletes every sibling except the new entry, so an address keeps exactly one public
            // certificate. Saving one with the same expiry overwrites it.
            if( parent != null )
            {
                for( PersistenceEntry sub : parent.getChildren() )
                {
                    if( !sub.getName().equals( entry.getName() ) )
                    {
                        sub.deleteValue();
                    }
                }
            }
            return info;
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Get a public certificate for an email address
     *
     * @param email to search the certificate for
     * @return the certificate or null
     */
    @Nullable
    public static X509Certificate getPublicCertificate( @Nonnull String email )
    {
        try
        {
            final PersistenceEntry folder = getAddressFolder( true, email );
            X509Certificate cert = null;
            // saveCertificate leaves one entry per address, so only the first child is read and
            // the method returns inside the loop.
            for( PersistenceEntry entry : folder.getChildren() )
            {
                entry = openEncrypted( entry );
                try( InputStream in = entry.getInputStream() )
                {
                    if( in == null )
                    {
                        return null;
                    }
                    CertificateFactory factory = CertificateFactory.getInstance( "X.509" );
                    cert = (X509Certificate)factory.generateCertificate( in );
                }
                // A stored certificate expiring within the hour is deleted and treated as absent.
                if( isExpiringSoon.test( cert.getNotAfter() ) )
                {
                    removeCertificate( true, email, cert.getNotAfter().getTime() );
                    cert = null;
                }
                return cert;
            }

            // no public certificate; the private certificate is looked up and returned
            KeyMaterial keyMaterial = findNewestCertificate( email );
            return keyMaterial != null ? keyMaterial.certificate : null;
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Load a certificate
     *
     * @param publicCert true if only public certificates available
     * @param info from the list methode
     * @return the certificate
     */
    public static X509Certificate loadCertificate( boolean publicCert, @Nonnull CertificateInfo info )
    {
        try
        {
            PersistenceEntry entry = getCertificateEntry( publicCert, info.getAddress(), info.getExpired() );
            try( InputStream in = entry.getInputStream() )
            {
                if( in == null )
                {
                    return null;
                }
                // Private entries are PKCS#12 stores written by importPkcs12 with an empty
                // password. Only their certificate is returned here.
                if( publicCert )
                {
                    CertificateFactory factory = CertificateFactory.getInstance( "X.509" );
                    return (X509Certificate)factory.generateCertificate( in );
                }
                return loadKeyMaterialFromStream( in, new char[0] ).certificate;
            }
        }
        catch( Exception e )
        {
            // Any failure, including a missing or unreadable entry, is logged at debug level and
            // gives null.
            BaseEmail.LOGGER.debug( e );
            return null;
        }
    }

    @Nonnull
    private static ConcurrentHashMap<CertificateIssuerKey, PrivateKey> getPrivateKeys()
    {
        // Reads the field once, so a concurrent reset to null cannot make this method return null.
        // Two threads may both build the map; the last one stored wins.
        ConcurrentHashMap<CertificateIssuerKey, PrivateKey> keyCache = privateKeyCache;
        if( keyCache == null )
        {
            keyCache = new ConcurrentHashMap<>();
            List<CertificateInfo> certs = listCertificateInfos( false );
            for( CertificateInfo info : certs )
            {
                PersistenceEntry entry = getCertificateEntry( false, info.getAddress(), info.getExpired() );
                byte[] data = entry.getBytes();
                // Entries without content, or that fail to load, are skipped so one bad file does
                // not block the others.
                if( data == null )
                {
                    continue;
                }
                KeyMaterial keyMaterial;
                try
                {
                    keyMaterial = loadKeyMaterial( data, new char[0] );
                }
                catch( Exception e )
                {
                    BaseEmail.LOGGER.error( e );
                    continue;
                }
                // Keyed by issuer and serial so a CMS recipient id can find the key.
                keyCache.put( new CertificateIssuerKey( keyMaterial.certificate ), keyMaterial.privateKey );
            }
            privateKeyCache = keyCache;
        }
        return keyCache;
    }

    /**
     * Check if any key was imported
     * 
     * @return true if yes
     */
    public static boolean hasKeys()
    {
        // Builds the key map from storage on first use.
        return !getPrivateKeys().isEmpty();
    }

    /**
     * Try to find a {@link PrivateKey} by issuer and serial number.
     * 
     * @param issuerKey to find a certificate for
     * @return the private key, null if we don't have a key
     */
    @Nullable
    static PrivateKey findPrivateKey( @Nonnull CertificateIssuerKey issuerKey )
    {
        return getPrivateKeys().get( issuerKey );
    }

    /**
     * Import a new private key with certificate
     *
     * @param data the binary
     * @param password the password
     * @return the info object
     */
    @Nonnull
    public static CertificateInfo importPkcs12( @Nonnull byte[] data, @Nonnull String password )
    {
        try
        {
            // The user's password opens the data. The copy stored below uses an empty password,
            // which every later load passes.
            KeyMaterial keyMaterial = loadKeyMaterial( data, password.toCharArray() );
            // cache
            getPrivateKeys().put( new CertificateIssuerKey( keyMaterial.certificate ), keyMaterial.privateKey );

            // Easy way to transform to p12 again
            String email = keyMaterial.address;
            // A fresh store holding only this key and its chain, saved under the certificate's
            // expiry. Older imports for the same address stay stored beside it.
            KeyStore keystore = KeyStore.getInstance( "PKCS12" );
            // Loading with null initialises an empty store; setKeyEntry fails on a store that was
            // never loaded.
            keystore.load( null, null );
            char[] exportPassword = new char[0];
            keystore.setKeyEntry( keyMaterial.alias, keyMaterial.privateKey, exportPassword, keyMaterial.certificateChain );

            long expired = keyMaterial.certificate.getNotAfter().getTime();
            try( OutputStream out = getCertificateEntry( false, email, expired ).getOutputStream() )
            {
                keystore.store( out, exportPassword );
            }
            // remove the cached info
            certificateCache.remove( email );

            // update the expiring notification
            updateExpiryNotification();
            // The cache removal above drops any cached signer or cached "no key" result, so the
            // next getSigner sees the new key. The notification update runs in the background.
            return new CertificateInfo( email, expired );
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Get a certificate signer for outgoing messages
     *
     * @param from address who signs the message
     * @return helper to sign the mime part, null if no signing is possible
     */
    @Nullable
    public static SMIMESignedGenerator getSigner( @Nonnull String from )
    {
        try
        {
            // check cache
            KeyMaterial keyMaterial = certificateCache.get( from );
            // An instance without a certificate is a cached "no key" result and ends the lookup
            // without touching storage.
            if( keyMaterial != null )
            {
                // we have a cached info object
                if( keyMaterial.certificate == null )
                {
                    return null;
                }

                Date expire = keyMaterial.certificate.getNotAfter();
                // A cached certificate expiring within the hour falls through to a fresh lookup,
                // which may find a newer one.
                if( expire != null && isExpiringSoon.test( expire ) )
                {
                    // expired, find a new one, may be it can sign
                }
                else
                {
                    return createSigner( keyMaterial );
                }
            }

            keyMaterial = findNewestCertificate( from );
            // Caches an empty instance so later calls for this address return null at once, until
            // an import, removal or reset clears it.
            if( keyMaterial == null )
            {
                // place in into the cache
                certificateCache.put( from, new KeyMaterial() );
                return null;
            }
            // cache the certificate
            certificateCache.put( from, keyMaterial );
            return createSigner( keyMaterial );
        }
        catch( Exception e )
        {
            // Any failure while looking up or building the signer is logged, and signing is
            // skipped.
            BaseEmail.LOGGER.error( e );
        }
        return null;
    }

    @Nonnull
    private static SMIMESignedGenerator createSigner( @Nonnull KeyMaterial keyMaterial ) throws Exception
    {
        JcaCertStore certs = new JcaCertStore( Arrays.asList( keyMaterial.certificateChain ) );
        SMIMESignedGenerator signer = new SMIMESignedGenerator();
        JcaSimpleSignerInfoGeneratorBuilder builder = new JcaSimpleSignerInfoGeneratorBuilder().setProvider( CryptoUtils.getProvider() );
        // The algorithm name assumes an RSA private key.
        signer.addSignerInfoGenerator( builder.build( "SHA256withRSA", keyMaterial.privateKey, keyMaterial.certificate ) );
        signer.addCertificates( certs );
        return signer;
    }

    @Nullable
    private static KeyMaterial findNewestCertificate( @Nonnull String from )
    {
        final PersistenceEntry folder = getAddressFolder( false, from );
        List<PersistenceEntry> list = folder.getChildren();
        // No children means no private certificate for this address.
        if( list.isEmpty() )
        {
            return null;
        }
        List<KeyMaterial> keys = new ArrayList<>();
        for( PersistenceEntry entry : list )
        {
            entry = openEncrypted( entry );
            byte[] raw = entry.getBytes();
            if( raw == null )
            {
                continue;
            }
            // A stored entry that fails to load throws and aborts the whole lookup.
            KeyMaterial keyMaterial = loadKeyMaterial( raw, new char[0] );
            if( isExpiringSoon.test( keyMaterial.certificate.getNotAfter() ) )
            {
                continue;
            }
            keys.add( keyMaterial );
        }
        if( keys.size() == 0 )
        {
            return null;
        }
        // Sorts the newest expiry first, so the certificate valid the longest is returned.
        keys.sort( ( o1, o2 ) -> o2.certificate.getNotAfter().compareTo( o1.certificate.getNotAfter() ) );
        return keys.get( 0 );
    }

    /**
     * Import a new certificate
     *
     * @param data the binary
     * @param password the password (required for p12)
     * @param translator to translate the subject keys
     * @return the info object
     */
    @Nonnull
    public static CertificateInfo importCertificate( @Nonnull byte[] data, String password,
                                                     @Nonnull Function<@Nonnull String, @Nonnull String> translator )
    {
        // Parses only; nothing is stored. A null password is treated as empty.
        KeyMaterial keyMaterial = loadKeyMaterial( data, password == null ? new char[0] : password.toCharArray() );
        CertificateInfo info = new CertificateInfo( keyMaterial.address, keyMaterial.certificate.getNotAfter().getTime() );
        info.fillLocalizedKeys( keyMaterial.certificate, translator );
        return info;
    }

    /**
     * @return a certificate information
     */
    @Nonnull
    public static CertificateInfo createCertificateInfo( @Nonnull X509Certificate cert )
    {
        try
        {
            // X500Principal.toString separates attributes with ", ". 13 is the length of
            // "EMAILADDRESS=".
            for( String s : cert.getSubjectX500Principal().toString().split( ", " ) )
            {
                if( s.startsWith( "EMAILADDRESS=" ) )
                {
                    String email = s.substring( 13 );
                    return new CertificateInfo( email, cert.getNotAfter().getTime() );
                }
            }
            Collection<List<?>> names = cert.getSubjectAlternativeNames();
            if( names != null )
            {
                for( List<?> list : names )
                {
                    // General name type 1 is an rfc822Name, an email address. The first one found
                    // is used.
                    if( ( (Integer)list.get( 0 ) ).intValue() == 1 )
                    {
                        String email = (String)list.get( 1 );
                        return new CertificateInfo( email, cert.getNotAfter().getTime() );
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
        // No address was found in the subject or the alternative names. Storage is keyed by
        // address, so a certificate without one cannot be used.
        throw new ClientMessageException( new MailStructureProvider().translate( ClientLocale.getThreadLocale(),
                                                                                 "smime.noemail.certificate",
                                                                                 cert.getSubjectDN() ) );
    }

    static KeyMaterial loadKeyMaterial( @Nonnull byte[] data, char[] password )
    {
        return loadKeyMaterialFromStream( new FastByteArrayInputStream( data ), password );
    }

    static KeyMaterial loadKeyMaterialFromStream( @Nonnull InputStream data, char[] password )
    {
        try
        {
            KeyStore keystore = KeyStore.getInstance( "PKCS12" );
            keystore.load( data, password );

            KeyMaterial keyMaterial = new KeyMaterial();
            // Only the first alias is read. The same password opens both the store and the key.
            keyMaterial.alias = keystore.aliases().nextElement();
            keyMaterial.privateKey = (PrivateKey)keystore.getKey( keyMaterial.alias, password );
            keyMaterial.certificate = (X509Certificate)keystore.getCertificate( keyMaterial.alias );
            keyMaterial.certificateChain = keystore.getCertificateChain( keyMaterial.alias );
            // Fails for a certificate without an email address.
            CertificateInfo info = createCertificateInfo( keyMaterial.certificate );
            keyMaterial.address = info.getAddress();
            return keyMaterial;
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Clear internal buffers on a folder change
     */
    static void reset()
    {
        // Both are rebuilt lazily, by getPrivateKeys and by getSigner.
        privateKeyCache = null;
        certificateCache.clear();
    }

    /**
     * Update the notification generator
     */
    public static void updateExpiryNotification()
    {
        // this is a background task, run it in a other thread
        ForkJoinPool.commonPool().execute( () -> {
            // Runs on the common pool, so callers return before the notification changes. Keeps,
            // per address, the latest expiry among its private certificates.
            Map<String, Date> emailAddresses = new HashMap<>();
            List<CertificateInfo> certs = listCertificateInfos( false );
            for( CertificateInfo info : certs )
            {
                PersistenceEntry entry = getCertificateEntry( false, info.getAddress(), info.getExpired() );
                byte[] data = entry.getBytes();
                if( data == null )
                {
                    continue;
                }
                KeyMaterial keyMaterial;
                try
                {
                    keyMaterial = loadKeyMaterial( data, new char[0] );
                }
                catch( Exception e )
                {
                    BaseEmail.LOGGER.error( e );
                    continue;
                }
                String email = keyMaterial.address;
                Date expires = keyMaterial.certificate.getNotAfter();
                Date earlierExpires = emailAddresses.get( email );
                if( earlierExpires == null || earlierExpires.before( expires ) )
                {
                    emailAddresses.put( email, expires );
                }
            }
            if( emailAddresses.size() > 0 )
            {
                // Picks the address whose latest certificate expires first. With one address
                // expiring in 40 days and another in 10, the notification is for the second. Only
                // that single address is notified.
                Map.Entry<String, Date> latestCertificateByEmailAddress = Collections.min( emailAddresses.entrySet(),
                                                                                       Map.Entry.comparingByValue() );

                NotificationManager.getInstance()
                                   .registerGenerator( new SMimeExpiredNotificationGenerator( latestCertificateByEmailAddress.getKey(),
                                                                                              latestCertificateByEmailAddress.getValue()
                                                                                                                             .getTime() ) );
            }
            else
            {
                // No private certificates are left, so any earlier generator is removed.
                NotificationManager.getInstance()
                                   .unregisterGenerator( SMimeExpiredNotificationGenerator.ID );
            }
        } );

    }
}
