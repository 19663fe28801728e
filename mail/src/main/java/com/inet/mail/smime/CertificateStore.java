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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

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
 * A persistent store of all certificates that have been encountered. The entries are keyed by the Base64 encoded
 * email address.
 */
public class CertificateStore
{

    @Nonnull
    public static final ConfigKey signedConfigKey = new ConfigKey( "smime.signed", "true", Boolean.class );

    @Nonnull
    public static final ConfigKey encryptionConfigKey = new ConfigKey( "smime.encryption", "true", Boolean.class );

    /**
     * Cached private keys for decrypting incoming emails. This store all privateKeys from {@link #getPrivateKeys()}.
     * The id is {@link RecipientCertificateId} that is used to match the id in the encrypted email to the key.
     */
    private static ConcurrentHashMap<RecipientCertificateId, PrivateKey> privateKeys;

    /**
     * Cached certificate chains for signing outgoing emails. Changes from
     * {@link #importPkcs12(byte[], String)} and {@link #deleteCertificate(boolean, String, long)} will invalidate
     * this cache.
     * The key is the email address.
     */
    private static final ConcurrentHashMap<String, SMimeSigningInfo> certificateCache = new ConcurrentHashMap<>();

    static final I18nMessages messages = new I18nMessages( "com.inet.mail.structure.i18n.ConfigStructure",
                                                           CertificateStore.class );

    private static Predicate<Date> expiresWithinHour = d -> d.getTime() < System.currentTimeMillis() + 3600000L;

    /**
     * Get the root entry for public or private certificates.
     * 
     * @param isPublic true to return the public list
     * @return the entry
     */
    private static @Nonnull PersistenceEntry getRootEntry( boolean isPublic )
    {
        return Persistence.getInstance().resolve( isPublic ? "/smime/public" : "/smime/private" );
    }

    /**
     * Convert an email address to a key that is used inside the persistence.
     *
     * @param address the email address
     * @return the Base64 encoded lower case address without padding
     */
    private static @Nonnull String encodeAddress( @Nonnull String address )
    {
        return Base64.getEncoder().withoutPadding().encodeToString( address.toLowerCase().getBytes( UTF_8 ) );
    }

    /**
     * The storage entry for an email address.
     *
     * @param isPublic true for public entry or false for private entry
     * @param address the email address
     * @return the root entry for a possible list of all certificates
     */
    private static @Nonnull PersistenceEntry getAddressEntry( boolean isPublic, @Nonnull String address )
    {
        return getRootEntry( isPublic ).resolve( encodeAddress( address ) );
    }

    /**
     * Get the storage entry for a email address certificate.
     *
     * @param isPublic true for public entry or false for private entry
     * @param address the email address
     * @param expiredTimestamp the expired timestamp
     * @return the entry
     */
    private static @Nonnull PersistenceEntry getCertificateEntry( boolean isPublic,
                                                                  @Nonnull String address,
                                                                  long expiredTimestamp )
    {
        return getCryptoEntry( getAddressEntry( isPublic, address ).resolve( String.valueOf( expiredTimestamp ) ) );
    }

    /**
     * Converts a children persistence entry with a simple text key to a encrypted persistence entry.
     * 
     * @param entry the children persistence entry
     * @return the encrypted children persistence entry
     */
    private static @Nonnull PersistenceEntry getCryptoEntry( @Nonnull PersistenceEntry entry )
    {
        String keyText = entry.getName();
        return CryptoUtils.getCryptoEntry( entry, keyText, keyText.getBytes( UTF_8 ), false );
    }

    /**
     * Returns a list of all certificates in this store, sorted by the email address.
     *
     * @param isPublic true to get public certificates, false to get all private key certificates
     * @return a list of all certificates
     */
    public static @Nonnull List<ExpiredCertificateKey> listCertificates( boolean isPublic )
    {
        PersistenceEntry pe = getRootEntry( isPublic );

        List<ExpiredCertificateKey> keys = new ArrayList<>();
        Base64.Decoder decoder = Base64.getDecoder();
        for( PersistenceEntry addressEntry : pe.getChildren() )
        {
            for( PersistenceEntry entry : addressEntry.getChildren() )
            {
                try
                {
                    String address =
                                   new String( decoder.decode( addressEntry.getName() ), UTF_8 );
                    keys.add( new ExpiredCertificateKey( address, Long.parseLong( entry.getName() ) ) );
                }
                catch( Exception e )
                {
                    // decoding error ignore entry
                    BaseEmail.LOGGER.error( e );
                }
            }
        }
        keys.sort( Comparator.comparing( ExpiredCertificateKey::getAddress ) );
        return keys;
    }

    /**
     * Delete a certificate.
     *
     * @param isPublic true to delete from public certificate list
     * @param address the key of the certificate
     * @param expiredTimestamp the expired timestamp of the certificate
     */
    public static void deleteCertificate( boolean isPublic, @Nonnull String address, long expiredTimestamp )
    {
        getRootEntry( isPublic ).resolve( encodeAddress( address ) ).resolve( String.valueOf( expiredTimestamp ) )
                                .deleteValue();
        if( !isPublic )
        {
            // deleted key may be a used one so clear the caches
            privateKeys = null;
            certificateCache.keySet().removeIf( address::equalsIgnoreCase );
        }
    }

    /**
     * Parse a certificate of the formats p7b, cer, pem or PKCS7 and return the first certificate. Currently no
     * intermediate certificates are used.
     *
     * @param data the certificate as encoded binary data of a certificate like p7b or just data of a pem certificate
     * @return the parsed certificate
     */
    public static @Nonnull X509Certificate parseCertificate( byte[] data )
    {
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
            try
            {
                return (X509Certificate)cf.generateCertificate( new FastByteArrayInputStream( data ) );
            }
            catch( Exception e )
            {
                try (PEMParser pemParser = new PEMParser( new InputStreamReader( new FastByteArrayInputStream( data ) ) ))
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
                            return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder)object);
                        }
                    }
                }
                throw e;
            }
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Adds a public certificate to store.
     *
     * @param certificate the certificate
     * @param acceptExpired true to add a expired certificate
     * @return id or null for not added certificate
     */
    public static ExpiredCertificateKey saveCertificate( X509Certificate certificate, boolean acceptExpired )
    {
        try
        {
            ExpiredCertificateKey key = getAddressOf( certificate );
            if( acceptExpired || !expiresWithinHour.test( certificate.getNotAfter() )  )
            {
                PersistenceEntry pe = getCertificateEntry( true, key.getAddress(), certificate.getNotAfter().getTime() );
                pe.setBytes( certificate.getEncoded() );
                PersistenceEntry root = pe.getParent();
                if( root != null )
                {
                    // delete the other certificates of this address
                    for( PersistenceEntry child : root.getChildren() )
                    {
                        if( !child.getName().equals( pe.getName() ) )
                        {
                            child.deleteValue();
                        }
                    }
                }
                return key;
            }
            return null;
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Find the public certificate for an email address.
     *
     * @param address the email address
     * @return the found certificate or null
     */
    public static @Nullable X509Certificate findCertificate( @Nonnull String address )
    {
        try
        {
            PersistenceEntry rootEntry = getAddressEntry( true, address );
            for( PersistenceEntry child : rootEntry.getChildren() )
            {
                try(var in = getCryptoEntry( child ).getInputStream())
                {
                    if( in == null )
                    {
                        // deleted
                        return null;
                    }

                    X509Certificate certificate = (X509Certificate)CertificateFactory.getInstance( "X.509" ).generateCertificate( in );
                    if( expiresWithinHour.test( certificate.getNotAfter() ) )
                    {
                        // delete expired certificates
                        deleteCertificate( true, address, certificate.getNotAfter().getTime() );
                        return null;
                    }
                    return certificate;
                }
            }

            SMimeSigningInfo info = loadLatestBundle(address);
            if( info != null )
            {
                return info.certificate;
            }
            return null;
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Read the certificate from an certificate list.
     *
     * @param isPublic true to get public certificates, false to get all private key certificates including the private
     *            key
     * @param id the identifier for the entry to read the certificate
     * @return the certificate or null if not found
     */
    public static X509Certificate readCertificate( boolean isPublic, @Nonnull ExpiredCertificateKey id )
    {
        try(var in = getCertificateEntry(isPublic, id.getAddress(), id.getExpired()).getInputStream())
        {
            if( in == null )
            {
                // deleted
                return null;
            }

            if( isPublic )
            {
                return (X509Certificate)CertificateFactory.getInstance( "X.509" ).generateCertificate( in );
            }
            return readBundle( in, new char[0] ).certificate;
        }
        catch( Exception e )
        {
            BaseEmail.LOGGER.debug( e );
        }
        return null;
    }

    /**
     * Get all private keys. The private keys are read from the bundles stored with the certificates.
     *
     * @return A map with the private key and {@link RecipientCertificateId} thats identifies the certificate.
     */
    private static @Nonnull ConcurrentHashMap<RecipientCertificateId, PrivateKey> getPrivateKeys()
    {
        ConcurrentHashMap<RecipientCertificateId, PrivateKey> privateKeys = CertificateStore.privateKeys;
        if( privateKeys == null )
        {
            privateKeys = new ConcurrentHashMap<>();
            List<ExpiredCertificateKey> list = listCertificates( false );
            for( ExpiredCertificateKey cerId : list )
            {
                byte[] bytes = getCertificateEntry( false, cerId.getAddress(), cerId.getExpired() ).getBytes();
                if( bytes == null )
                {
                    continue;
                }

                SMimeSigningInfo info;
                try
                {
                    info = parseBundle( bytes, new char[0] );
                }
                catch( Exception e )
                {
                    // the stored bundle is broken, log and ignore the key
                    BaseEmail.LOGGER.error( e );
                    continue;
                }

                privateKeys.put( new RecipientCertificateId( info.certificate ), info.privateKey );
            }
            CertificateStore.privateKeys = privateKeys;
        }
        return privateKeys;
    }

    /**
     * Find out if certificate with a private key is available.
     *
     * @return true if a private key is found
     */
    public static boolean hasPrivateKeys()
    {
        return !getPrivateKeys().isEmpty();
    }

    /**
     * Find the right key for the id from the certificate.
     *
     * @param id of this certificate
     * @return the key if found or null if not
     */
    static @Nullable PrivateKey findPrivateKey( @Nonnull RecipientCertificateId id )
    {
        return getPrivateKeys().get( id );
    }

    /**
     * Add a PKCS12 certificate chain.
     *
     * @param data the PKCS12 certificate chain with public and private key to add
     * @param password the password to open the PKCS12 store
     * @return the key
     */
    public static @Nonnull ExpiredCertificateKey importPkcs12( byte @Nonnull [] data, @Nonnull String password )
    {
        try
        {
            SMimeSigningInfo bundle = parseBundle( data, password.toCharArray() );

            getPrivateKeys().put( new RecipientCertificateId( bundle.certificate ), bundle.privateKey );

            // generate pkcs12 keystore with no password and store the stream
            String address = bundle.address;
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            char[] emptyPassword = new char[0];
            ks.setKeyEntry(bundle.alias, bundle.privateKey, emptyPassword, bundle.certificateChain);
            long expired = bundle.certificate.getNotAfter().getTime();
            try(var out = getCertificateEntry(false, address, expired).getOutputStream())
            {
                ks.store(out, emptyPassword);
            }
            certificateCache.remove( address );
            scheduleExpiryNotification();
            return new ExpiredCertificateKey( address, expired );
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Get a (cached) generator to sign email body of a specific address. When the bundle is modified in the storage by
     * {@link #importPkcs12(byte[], String)} will also clear cache.
     *
     * @param address the smtp-address of the signer
     * @return the Generator to sign email or null if signing is not possible
     */
    public static @Nullable SMIMESignedGenerator getSigningGenerator( @Nonnull String address )
    {
        try
        {
            SMimeSigningInfo info = certificateCache.get( address );
            if( info != null )
            {
                if( info.certificate == null )
                {
                    // valid to not sign this address
                    return null;
                }
                Date notAfter = info.certificate.getNotAfter();
                if( notAfter == null || !expiresWithinHour.test(notAfter) )
                {
                    return buildGenerator( info );
                }
            }

            SMimeSigningInfo newInfo = loadLatestBundle( address );
            if( newInfo == null )
            {
                // we need a way to store that we have no certificate
                certificateCache.put( address, new SMimeSigningInfo() );
                return null;
            }

            certificateCache.put( address, newInfo );
            return buildGenerator( newInfo );
        }
        catch( Exception e )
        {
            BaseEmail.LOGGER.error( e );
            return null;
        }
    }

    /**
     * Create a SMIMESignedGenerator from the info object.
     *  
     * @param signingInfo the info for signin
     * @return the instance
     * @throws Exception if generator is not possible
     */
    private static @Nonnull SMIMESignedGenerator buildGenerator( @Nonnull SMimeSigningInfo signingInfo ) throws Exception
    {
        JcaCertStore jcaCertStore = new JcaCertStore(Arrays.asList(signingInfo.certificateChain));
        SMIMESignedGenerator gen = new SMIMESignedGenerator();
        JcaSimpleSignerInfoGeneratorBuilder builderSHA256 = new JcaSimpleSignerInfoGeneratorBuilder()
                        .setProvider( CryptoUtils.getProvider() );
        gen.addSignerInfoGenerator(builderSHA256.build("SHA256withRSA", signingInfo.privateKey, signingInfo.certificate));
        gen.addCertificates(jcaCertStore);
        return gen;
    }

    /**
     * Load the newest bundle of a email address and return it as SMimeSigningInfo.
     *
     * @param email address to find
     * @return store object for this email address or null if not in store, error code will throw exception
     */
    private static @Nullable SMimeSigningInfo loadLatestBundle( @Nonnull String email )
    {
        PersistenceEntry addressEntry = getAddressEntry( false, email );
        List<PersistenceEntry> children = addressEntry.getChildren();
        if( children.isEmpty() )
        {
            return null;
        }
        // collect the not expired bundles and sort the newest one first
        List<SMimeSigningInfo> sigingInfos = new ArrayList<>();
        for( PersistenceEntry child : children )
        {
            byte[] bytes = getCryptoEntry( child ).getBytes();
            if( bytes == null )
            {
                continue;
            }

            SMimeSigningInfo info = parseBundle(bytes, new char[0]);
            if( expiresWithinHour.test(info.certificate.getNotAfter()) )
            {
                // this certificate entry is expired
                continue;
            }
            sigingInfos.add( info );
        }
        if( sigingInfos.size() == 0 )
        {
            return null;
        }

        sigingInfos.sort( (a, b) ->
        {
            return b.certificate.getNotAfter().compareTo(a.certificate.getNotAfter());
        } );
        return sigingInfos.get( 0 );
    }

    /**
     * Read a key store and collect the details of its certificate.
     *
     * @param data the key store data
     * @param password a optional password for the key store
     * @param getAliasPassword call this to receive a password for a alias
     * @return the certificate key of the key store
     */
    public static @Nonnull ExpiredCertificateKey importKeyStore( byte @Nonnull [] data, String password,
                                                @Nonnull Function<@Nonnull String, @Nonnull String> getAliasPassword )
    {
        SMimeSigningInfo bundle = parseBundle(data, password == null ? new char[0] : password.toCharArray());
        ExpiredCertificateKey key = new ExpiredCertificateKey(bundle.address, bundle.certificate.getNotAfter().getTime());
        key.collectDetails(bundle.certificate, getAliasPassword);
        return key;
    }

    /**
     * Get the email address of a certificate.
     *
     * @param certificate the certificate that contains the email
     * @return the id
     */
    public static @Nonnull ExpiredCertificateKey getAddressOf( @Nonnull X509Certificate certificate )
    {
        try
        {
            String[] entries = certificate.getSubjectX500Principal().toString().split( ", " );
            for( String ent : entries )
            {
                if( ent.startsWith( "EMAILADDRESS=" ) )
                {
                    String address = ent.substring( 13 );
                    return new ExpiredCertificateKey( address, certificate.getNotAfter().getTime() );
                }
            }
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if( altNames != null )
            {
                for( List<?> altName : altNames )
                {
                    if( ( (Integer)altName.get( 0 ) ).intValue() == 1 )
                    {
                        String address = (String)altName.get( 1 );
                        return new ExpiredCertificateKey( address, certificate.getNotAfter().getTime() );
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
        throw new ClientMessageException( new MailStructureProvider().translate( ClientLocale.getThreadLocale(),
                                                                                 "smime.noemail.certificate",
                                                                                 certificate.getSubjectDN() ) );
    }

    static SMimeSigningInfo parseBundle( final byte @Nonnull [] data, final char[] password )
    {
        return readBundle( new FastByteArrayInputStream(data), password );
    }

    static SMimeSigningInfo readBundle( @Nonnull InputStream data, final char[] password )
    {
        try
        {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(data, password);

            SMimeSigningInfo info = new SMimeSigningInfo();
            Enumeration<String> aliases = ks.aliases();
            info.alias = aliases.nextElement();
            info.privateKey = (PrivateKey)ks.getKey(info.alias, password);
            info.certificate = (X509Certificate)ks.getCertificate(info.alias);
            info.certificateChain = ks.getCertificateChain(info.alias);

            info.address = getAddressOf(info.certificate).getAddress();

            return info;
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }

    }

    /**
     * Clear all certificate caches of this store.
     */
    static void clearCache()
    {
        privateKeys = null;
        certificateCache.clear();
    }

    /**
     * Schedule a task to check when the next email certificate will expire.
     */
    public static void scheduleExpiryNotification()
    {
        ForkJoinPool.commonPool().execute( () -> {
            Map<String, Date> modifiedEmails = new HashMap<>();
            final List<ExpiredCertificateKey> list = CertificateStore.listCertificates( false );
            for( ExpiredCertificateKey cerId : list )
            {
                byte[] bytes = CertificateStore.getCertificateEntry( false, cerId.getAddress(), cerId.getExpired() )
                                               .getBytes();
                if( bytes == null )
                {
                    continue;
                }

                SMimeSigningInfo info;
                try
                {
                    info = CertificateStore.parseBundle( bytes, new char[0] );
                }
                catch( Exception e )
                {
                    // the stored bundle is broken, log and ignore the key
                    BaseEmail.LOGGER.error( e );
                    continue;
                }

                String email = info.address;
                Date validTo = info.certificate.getNotAfter();

                final Date storedDate = modifiedEmails.get( email );
                if( storedDate == null || storedDate.before( validTo ) )
                {
                    modifiedEmails.put( email, validTo );
                }
            }

            if( modifiedEmails.size() > 0 )
            {
                Map.Entry<String, Date> newEntry = Collections.min( modifiedEmails.entrySet(), Map.Entry.comparingByValue() );
                NotificationManager.getInstance()
                                   .registerGenerator( new SMimeExpiredNotificationGenerator( newEntry.getKey(),
                                                                                              newEntry.getValue()
                                                                                                      .getTime() ) );
            }
            else
            {
                NotificationManager.getInstance().unregisterGenerator( SMimeExpiredNotificationGenerator.ID );
            }
        } );
    }

}
