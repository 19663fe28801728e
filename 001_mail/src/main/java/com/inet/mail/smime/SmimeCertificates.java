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
import java.security.Provider;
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
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.X509TrustedCertificateBlock;

/**
 * A helper for handling private- and public-keys. X509 certificate are used in this class.
 * <p>
 * Certificate store format: <tt>/smime/[public|private]/&lt;BASE64(EMAIL)&gt;/&lt;UNIX_timestamp&gt;</tt>
 * <ul>
 * <li>Public keys will have a plain certificate inside.
 * <li>Certificates including private keys are in p12 PKCS#12 format.
 * </ul>
 * All entries are encrypted with their entry name as password.
 */
public class SmimeCertificates {

    /**
     * The {@link ConfigKey} to activate S/MIME signing.
     */
    @Nonnull
    public final static ConfigKey signedKey   = new ConfigKey("smime.signed", "true", Boolean.class);

    /**
     * The {@link ConfigKey} to activate S/MIME encryption.
     */
    @Nonnull
    public final static ConfigKey encryptionKey = new ConfigKey("smime.encryption", "true", Boolean.class);

    /**
     * Created lazily on first use by getProvider.
     */
    private static Provider                        provider;

    /**
     * Cache of the stored private keys by issuer and serial number.
     */
    private static ConcurrentHashMap<IssuerSerial, PrivateKey>               privateKeyCache;

    /**
     * Signer bundles keyed by the address string exactly as passed in; no lowercasing happens
     * here. An empty bundle means a lookup already found nothing.
     */
    private final static ConcurrentHashMap<String, CertificateBundle>        certificateCache = new ConcurrentHashMap<>();

    static final I18nMessages                      MSG              = new I18nMessages( "com.inet.mail.structure.i18n.ConfigStructure",
                                                                                        SmimeCertificates.class );

    /**
     * Test if the public key is already expired with one hour tolerance.
     */
    private static Predicate<Date>                 expiryPredicate  = ( d ) -> d.getTime() < System.currentTimeMillis() + 3_600_000;

    /**
     * Get the directory from persistence for public or private certificates
     *
     * @param forPublic true if it for public certificates
     * @return directory
     */
    @Nonnull
    private static PersistenceEntry getDirectory( boolean forPublic ) {
        return Persistence.getInstance().resolve( forPublic ? "/smime/public" : "/smime/private" );
    }

    /**
     * Generate unique file name of an email address.
     *
     * @param address the mail address
     * @return base64 of the lowercased address
     */
    @Nonnull
    private static String encodeAddressKey( @Nonnull String address ) {
        // Lowercasing makes lookups case-insensitive. Dropping the padding keeps '=' out of
        // directory names; a 5-byte address gives 7 characters instead of 8.
        return Base64.getEncoder().withoutPadding().encodeToString( address.toLowerCase().getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Get the subdirectory from persistence for public or private certificates.
     * <p>
     * It is a location for all certificates of a single address.
     *
     * @param forPublic true if it for public certificates
     * @param address the address
     * @return directory
     */
    @Nonnull
    private static PersistenceEntry getAddressDirectory( boolean forPublic, @Nonnull String address ) {
        return getDirectory( forPublic ).resolve( encodeAddressKey( address ) );
    }

    /**
     * Get a persistence file of the address and expired date.
     *
     * @param forPublic true if it for public certificates
     * @param address the address
     * @param expired the UNIX timestamp when the keys are expired
     * @return persistence representation
     */
    @Nonnull
    private static PersistenceEntry getCertificateEntry( boolean forPublic, @Nonnull String address, long expired ) {
        // The entry name is the expiry time in millis, and with the secret of the installation it is
        // the encryption password for that entry.
        return getEncryptedEntry( getAddressDirectory( forPublic, address ).resolve( String.valueOf( expired ) ) );
    }

    /**
     * Create an encrypted equivalent to the given entry
     *
     * @param entry the entry
     * @return encrypted entry
     */
    @Nonnull
    private static PersistenceEntry getEncryptedEntry( @Nonnull PersistenceEntry entry ) {
        // The entry name is used for both crypto arguments, so an entry can only be read back
        // under the same name.
        String password = entry.getName();
        return CryptoUtils.getCryptoEntry( entry, password, password.getBytes( StandardCharsets.UTF_8 ), false );
    }

    @Nonnull
    public static Provider getProvider() {
        Provider p = provider;
        if( p == null ) {
            provider = p = new BouncyCastleFipsProvider();
        }
        return p;
    }

    /**
     * List all stored keys.
     *
     * @param forPublic true for the user store, false for the private key store
     * @return list of stored keys
     */
    @Nonnull
    public static List<CertificateKey> listStoredKeys( boolean forPublic ) {
        // Addresses are decoded from directory names and come back lowercased; keyID is always
        // null here.
        PersistenceEntry dir = getDirectory( forPublic );
        List<CertificateKey> result = new ArrayList<>();
        Base64.Decoder decoder = Base64.getDecoder();
        for( PersistenceEntry addressDir : dir.getChildren() ) {
            for( PersistenceEntry certEntry : addressDir.getChildren() ) {
                try {
                    String address = new String( decoder.decode( addressDir.getName() ), StandardCharsets.UTF_8 );
                    result.add( new CertificateKey( address, Long.parseLong( certEntry.getName() ) ) );
                } catch( Exception e ) {
                    BaseEmail.LOGGER.error( e );
                }
            }
        }
        // Sorted by address only; entries of the same address keep their directory order.
        result.sort( Comparator.comparing( CertificateKey::getAddress ) );
        return result;
    }

    /**
     * Remove a certificate from the key store.
     *
     * @param forPublic true for the user store, false for the private key store
     * @param address the address for the key
     * @param expired the UNIX timestamp when the keys are expired
     */
    public static void removeCertificate( boolean forPublic, @Nonnull String address, long expired ) {
        PersistenceEntry dir = getDirectory( forPublic );
        dir.resolve( encodeAddressKey( address ) ).resolve( String.valueOf( expired ) ).deleteValue();
        // Public certificates are never cached, so only private removals invalidate caches. A null
        // private-key cache forces a full reload on next use.
        if( !forPublic ) {
            privateKeyCache = null;
            certificateCache.keySet().removeIf( address::equalsIgnoreCase );
        }
    }

    /**
     * Parse the public key part of the given file. P.e. for preparing import as public or private
     * key store.
     *
     * @param key the certificate data
     * @return parsed public certificate
     */
    @Nonnull
    public static X509Certificate parseCertificate( byte[] key ) {
        try {
            CertificateFactory f = CertificateFactory.getInstance( "X.509" );
            try {
                // The X.509 factory handles DER and standard PEM; anything it rejects goes to the
                // PEM parser below.
                return ( X509Certificate )f.generateCertificates( new FastByteArrayInputStream( key ) ).iterator().next();
            } catch( Exception e ) {
                // try PEM
                try( PEMParser pemParser = new PEMParser( new InputStreamReader( new FastByteArrayInputStream( key ) ) ) ) {
                    Object object = null;
                    // Scans PEM objects and returns the first certificate; trusted-certificate
                    // blocks are unwrapped first.
                    while( ( object = pemParser.readObject() ) != null ) {
                        if( object instanceof X509TrustedCertificateBlock ) {
                            object = ( ( X509TrustedCertificateBlock )object ).getCertificateHolder();
                        }
                        if( object instanceof X509CertificateHolder ) {
                            X509CertificateHolder certHolder = ( X509CertificateHolder )object;
                            return new JcaX509CertificateConverter().getCertificate( certHolder );
                        }
                    }
                }
                // parsing failed
                throw e;
            }
        } catch( Exception e ) {
            throw ErrorCode.throwAny( e );
        }

    }

    /**
     * Import a plain public key in DER encoding into the store
     *
     * @param cert the certificate parsed by {@link #parseCertificate(byte[])}
     * @return the certificateKey or null if it was already expired
     */
    public static CertificateKey saveCertificate( X509Certificate cert ) {
        try {
            CertificateKey certificateKey = getCertificateKey( cert );
            // A certificate that is expired or expires within the next hour is rejected and
            // nothing is written. The address is resolved first, so one without an email address
            // throws instead.
            if( expiryPredicate.test( cert.getNotAfter() ) ) {
                return null;
            }

            // The file name is the notAfter time, so re-importing the same certificate overwrites
            // its own entry.
            PersistenceEntry file = getCertificateEntry( true, certificateKey.getAddress(), cert.getNotAfter().getTime() );
            file.setBytes( cert.getEncoded() );
            // clean up other certificates
            PersistenceEntry dir = file.getParent();
            if( dir != null ) {
                // Keeps exactly one public certificate per address by deleting every sibling
                // entry.
                for( PersistenceEntry otherCert : dir.getChildren() ) {
                    if( !otherCert.getName().equals( file.getName() ) ) {
                        otherCert.deleteValue();
                    }
                }
            }
            return certificateKey;
        } catch( Exception e ) {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Get a single public certificate from the store.
     *
     * @param address the email address
     * @return the certificate or null if not found
     */
    @Nullable
    public static X509Certificate getCertificate( @Nonnull String address ) {
        try {
            // Only the first stored entry is examined, because each path in the loop returns;
            // saveCertificate keeps one per address.
            for( PersistenceEntry certEntry : getAddressDirectory( true, address ).getChildren() ) {
                X509Certificate cert;
                try( InputStream in = getEncryptedEntry( certEntry ).getInputStream() ) {
                    if( in == null ) {
                        return null;
                    }
                    cert = ( X509Certificate )CertificateFactory.getInstance( "X.509" ).generateCertificates( in ).iterator().next();
                }
                // Removal uses the certificate's own notAfter, which matches its entry name as
                // written by saveCertificate.
                if( expiryPredicate.test( cert.getNotAfter() ) ) {
                    // expired >>> remove
                    removeCertificate( true, address, cert.getNotAfter().getTime() );
                    return null;
                }
                return cert;
            }
            CertificateBundle bundle = findNewestBundle( address );
            if( bundle != null ) {
                return bundle.certificate;
            }
            return null;
        } catch( Exception e ) {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Get all private keys from the store.
     *
     * @return all private keys
     */
    @Nonnull
    private static ConcurrentHashMap<IssuerSerial, PrivateKey> getPrivateKeys() {
        // Builds the map lazily from every private entry and publishes it only after it is
        // complete.
        ConcurrentHashMap<IssuerSerial, PrivateKey> result = privateKeyCache;
        if( result == null ) {
            result = new ConcurrentHashMap<>();
            List<CertificateKey> certificates = listStoredKeys( false );
            for( CertificateKey ck : certificates ) {
                byte[] key = getCertificateEntry( false, ck.getAddress(), ck.getExpired() ).getBytes();
                if( key == null ) {
                    continue;
                }
                CertificateBundle bundle;
                try {
                    // Private entries are always re-stored with an empty password by importPkcs12.
                    bundle = parsePkcs12( key, new char[0] );
                } catch( Exception e ) {
                    // An unreadable entry is logged and skipped so the other keys still load.
                    BaseEmail.LOGGER.error( e );
                    continue;
                }
                result.put( new IssuerSerial( bundle.certificate ), bundle.privateKey );
            }
            privateKeyCache = result;
        }
        return result;
    }

    /**
     * Check if any private/public keypair is stored.
     *
     * @return true if you can sign/encrypt
     */
    public static boolean hasPrivateKeys() {
        // The first call loads and parses every private entry.
        return !getPrivateKeys().isEmpty();
    }

    /**
     * Find the private key matching the given issuer/serial.
     *
     * @param issuerSerial the identifier of the used certificate
     * @return the private or null
     */
    @Nullable
    static PrivateKey getPrivateKey( @Nonnull IssuerSerial issuerSerial ) {
        return getPrivateKeys().get( issuerSerial );
    }

    /**
     * Import the given pkcs12 key.
     *
     * @param key the import data
     * @param password the password to a private key
     * @return the imported certificate
     */
    @Nonnull
    public static CertificateKey importPkcs12( @Nonnull byte[] key, @Nonnull String password ) {
        try {
            CertificateBundle bundle = parsePkcs12( key, password.toCharArray() );
            // Adds to the cache map, loading it first if it was cleared.
            getPrivateKeys().put( new IssuerSerial( bundle.certificate ), bundle.privateKey );
            String address = bundle.address;

            // A new store holding only the first alias, protected by an empty password, is written
            // so every later read can use an empty password.
            KeyStore clonedKeyStore = KeyStore.getInstance( "PKCS12" );
            clonedKeyStore.load( null, null );
            char[] emptyPassword = new char[0];
            clonedKeyStore.setKeyEntry( bundle.alias, bundle.privateKey, emptyPassword, bundle.certificateChain );
            long expired = bundle.certificate.getNotAfter().getTime();
            // An existing entry with the same address and expiry is overwritten.
            try( OutputStream os = getCertificateEntry( false, address, expired ).getOutputStream() ) {
                clonedKeyStore.store( os, emptyPassword );
            }
            // reset the cached signer of this address
            certificateCache.remove( address );
            // Runs in the background; this method returns before the notification is updated.
            updateExpiryNotification();
            return new CertificateKey( address, expired );
        } catch( Exception e ) {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Get a signer for the given address.
     *
     * @param address the address to find a matching certificate
     * @return A signer for S/MIME or null if no valid private certificate exists for the address
     */
    @Nullable
    public static SMIMESignedGenerator getSigner( @Nonnull String address ) {
        try {
            CertificateBundle cb = certificateCache.get( address );
            if( cb != null ) {
                // Negative result cached earlier; it stays until an import, a removal or a cache
                // clear for this address.
                if( cb.certificate == null ) {
                    // no certificates available
                    return null;
                }
                Date expired = cb.certificate.getNotAfter();
                // A cached certificate is reused unless it has expired or expires within the hour.
                if( expired == null || !expiryPredicate.test( expired ) ) {
                    return createSigner( cb );
                }
                /* else: is expired >>> recreate */
            }
            cb = findNewestBundle( address );
            if( cb == null ) {
                // don't search again
                certificateCache.put( address, new CertificateBundle() );
                return null;
            }
            certificateCache.put( address, cb );
            return createSigner( cb );
        } catch( Exception e ) {
            BaseEmail.LOGGER.error( e );
        }
        return null;
    }

    /**
     * Create a {@link SMIMESignedGenerator} for a parsed bundle entry
     *
     * @param cb the bundle
     * @return a signer
     * @throws Exception parsing error
     */
    @Nonnull
    private static SMIMESignedGenerator createSigner( @Nonnull CertificateBundle cb ) throws Exception {
        // The full chain is added so recipients can verify the signer without the intermediate
        // certificates.
        JcaCertStore certs = new JcaCertStore( Arrays.asList( cb.certificateChain ) );
        SMIMESignedGenerator signerGen = new SMIMESignedGenerator();
        // The signature algorithm is fixed to SHA256withRSA, so the private key must be an RSA
        // key.
        signerGen.addSignerInfoGenerator( new JcaSimpleSignerInfoGeneratorBuilder().setProvider( SmimeCertificates.getProvider() ).build( "SHA256withRSA",
                cb.privateKey, cb.certificate ) );
        signerGen.addCertificates( certs );
        return signerGen;
    }

    /**
     * Find the newest certificate bundle for an address.
     *
     * @param address the email address
     * @return bundle or null
     */
    @Nullable
    private static CertificateBundle findNewestBundle( @Nonnull String address ) {
        List<PersistenceEntry> certEntries = getAddressDirectory( false, address ).getChildren();
        if( certEntries.isEmpty() ) {
            // no certificates available
            return null;
        }
        ArrayList<CertificateBundle> certificates = new ArrayList<>();
        for( PersistenceEntry pe : certEntries ) {
            // Entries without data are skipped. A parse failure here propagates to the caller,
            // unlike in getPrivateKeys.
            byte[] privateKey = getEncryptedEntry( pe ).getBytes();
            if( privateKey == null ) {
                continue;
            }
            CertificateBundle bundle = parsePkcs12( privateKey, new char[0] );
            // Keys that are expired or expire within the hour are not offered for signing.
            if( !expiryPredicate.test( bundle.certificate.getNotAfter() ) ) {
                // not expired
                certificates.add( bundle );
            }
        }
        if( certificates.size() == 0 ) {
            // no certificates available
            return null;
        }
        // newest certificate
        certificates.sort( ( c1, c2 ) -> c2.certificate.getNotAfter().compareTo( c1.certificate.getNotAfter() ) );
        return certificates.get( 0 );
    }

    /**
     * Read and parse the certificate and private keys of a pkcs12 key import.
     *
     * @param privateKey the pkcs12 data
     * @param password the password of the key store
     * @return the key of the contained certificate
     */
    @Nonnull
    public static CertificateKey readCertificateKey( @Nonnull byte[] privateKey, String password ) {
        // A null password is treated as an empty one.
        CertificateBundle bundle = parsePkcs12( privateKey, password == null ? new char[0] : password.toCharArray() );
        return new CertificateKey( bundle.address, bundle.certificate.getNotAfter().getTime() );
    }

    /**
     * Get the crypto representation from an X509Certificate
     *
     * @param certificate the certificate
     * @return the key
     */
    @Nonnull
    public static CertificateKey getCertificateKey( @Nonnull X509Certificate certificate ) {
        try {
            // The subject string is split on ", "; the 13 characters skipped are the length of
            // "EMAILADDRESS=".
            for( String part : certificate.getSubjectX500Principal().toString().split( ", " ) ) {
                if( part.startsWith( "EMAILADDRESS=" ) ) {
                    String address = part.substring( 13 );
                    return new CertificateKey( address, certificate.getNotAfter().getTime() );
                }
            }
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if( altNames != null ) {
                for( List<?> list : altNames ) {
                    // Falls back to the first SubjectAltName of type 1 (rfc822Name); element 1
                    // holds the address string.
                    if( ( ( Integer )list.get( 0 ) ).intValue() == 1 ) {
                        // SubjectAltName rfc822Name
                        return new CertificateKey( ( String )list.get( 1 ), certificate.getNotAfter().getTime() );
                    }
                }
            }
        } catch( Exception e ) {
            // Any parse error is rethrown, while a certificate that simply has no address falls
            // through to the client message below.
            throw ErrorCode.throwAny( e );
        }
        // no email address could be found
        throw new ClientMessageException( new MailStructureProvider().translate( ClientLocale.getThreadLocale(),
                                                                                 "smime.noemail.certificate",
                                                                                 certificate.getSubjectDN() ) );
    }

    /**
     * Parse from the private key the certificate
     *
     * @param key the P12 data
     * @param password a optional password
     * @return parsed key store
     */
    @Nonnull
    static CertificateBundle parsePkcs12( @Nonnull byte[] key, char[] password ) {
        try {
            KeyStore keyStore = KeyStore.getInstance( "PKCS12" );
            // The same password opens the store and the key entry.
            keyStore.load( new FastByteArrayInputStream( key ), password );
            CertificateBundle cb = new CertificateBundle();
            // Only the first alias is used; any further entries in the store are ignored.
            cb.alias = keyStore.aliases().nextElement();
            cb.privateKey = ( PrivateKey )keyStore.getKey( cb.alias, password );
            cb.certificate = ( X509Certificate )keyStore.getCertificate( cb.alias );
            cb.certificateChain = keyStore.getCertificateChain( cb.alias );
            // Throws if the certificate carries no email address, so every bundle returned has an
            // address.
            cb.address = getCertificateKey( cb.certificate ).getAddress();
            return cb;
        } catch( Exception e ) {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Clear all caches with parsed certificates.
     * <p>
     * The data in persistence will be not changed!
     */
    static void clearCaches() {
        // The next access rebuilds both caches from persistence.
        privateKeyCache = null;
        certificateCache.clear();
    }

    /**
     * Update or clear the notification about expiring S/MIME keys.
     */
    public static void updateExpiryNotification() {
        // Runs on the common pool so imports are not blocked by parsing every key.
        ForkJoinPool.commonPool().execute( () -> {
            Map<String, Date> expiryList = new HashMap<>();
            // collect the latest expiry date of each address
            for( CertificateKey ck : listStoredKeys( false ) ) {
                byte[] pk = getCertificateEntry( false, ck.getAddress(), ck.getExpired() ).getBytes();
                if( pk == null ) {
                    continue;
                }
                CertificateBundle cert;
                try {
                    cert = parsePkcs12( pk, new char[0] );
                } catch( Exception e ) {
                    BaseEmail.LOGGER.error( e );
                    continue;
                }
                String address = cert.address;
                Date certExpired = cert.certificate.getNotAfter();
                Date currentExpiry = expiryList.get( address );
                if( currentExpiry == null || currentExpiry.before( certExpired ) ) {
                    expiryList.put( address, certExpired );
                }
            }
            if( expiryList.size() > 0 ) {
                // find earliest expiry date
                Map.Entry<String, Date> earliest = Collections.min( expiryList.entrySet(), Map.Entry.comparingByValue() );
                NotificationManager.getInstance().registerGenerator( new ExpiryNotificationGenerator( earliest.getKey(), earliest.getValue().getTime() ) );
            } else {
                // With no private keys left, the fixed generator id is used to remove the
                // notification.
                NotificationManager.getInstance().unregisterGenerator( ExpiryNotificationGenerator.generatorId );
            }
        } );
    }
}
