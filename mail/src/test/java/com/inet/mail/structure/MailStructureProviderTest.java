/*
 * Tests the configuration pages for S/MIME and PGP: which categories and properties they offer,
 * the JSON rows that list stored certificates and keys, and how saving them writes switches,
 * imports uploads and deletes entries. properties() gathers a category's properties in order and
 * records group titles on the side. rows() parses one list property's value as a JSON array.
 * upload() saves that array back with one extra row that carries a Base64 file and a password.
 * Each test starts a host on its temporary folder first, since the provider and the stores are
 * looked up through the running plugin manager.
 */
package com.inet.mail.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.ClientMessageException;
import com.inet.mail.TestHost;
import com.inet.mail.pgp.dao.KeyDataAccessor;
import com.inet.mail.smime.CertificateStore;
import com.inet.mail.smime.SmimeCerts;
import com.inet.plugin.ServerPluginManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MailStructureProviderTest
{

    /**
     * English settings, so labels and messages can be compared with fixed English text.
     */
    private final ConfigStructureSettings settings = new ConfigStructureSettings( Locale.ENGLISH );

    @TempDir
    Path                                   folder;

    private static X509Certificate certificate( String address ) throws Exception
    {
        return new SmimeCerts( address, 30 * 86400000L ).cert;
    }

    private static byte[] pkcs12( String address, String password ) throws Exception
    {
        return new SmimeCerts( address, 30 * 86400000L ).pkcs12( password );
    }

    /**
     * @return the armored secret key ring of "Dave &lt;dave@example.org&gt;" without expiry, and its public key ring
     */
    private static String[] pgpKeys( String passphrase ) throws Exception
    {
        // RSA 2048 for the master key only; no subkey is added, so this one key must both sign and
        // encrypt, as the key flags below allow.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance( "RSA" );
        rsa.initialize( 2048 );
        // The SHA-1 calculator is passed both to the key ring generator and to the encryptor of
        // the secret key.
        PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().build().get( HashAlgorithmTags.SHA1 );
        PGPSignatureSubpacketGenerator flags = new PGPSignatureSubpacketGenerator();
        // Only key flags go into the hashed subpackets and no key expiration time is set, which is
        // why the key never expires; the unhashed subpackets are null.
        flags.setKeyFlags( false, KeyFlags.SIGN_DATA | KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE );
        PGPKeyRingGenerator generator = new PGPKeyRingGenerator( PGPSignature.POSITIVE_CERTIFICATION,
                                                                 new JcaPGPKeyPair( PublicKeyAlgorithmTags.RSA_GENERAL, rsa.generateKeyPair(), new Date() ),
                                                                 "Dave <dave@example.org>", sha1, flags.generate(), null,
                                                                 new JcaPGPContentSignerBuilder( PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256 ),
                                                                 new JcePBESecretKeyEncryptorBuilder( SymmetricKeyAlgorithmTags.AES_256, sha1 ).build( passphrase.toCharArray() ) );
        String[] armored = new String[2];
        // i = 0 writes the secret key ring and i = 1 the public key ring of the same generator, so
        // both hold the same key.
        for( int i = 0; i < 2; i++ )
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the armor stream writes the armor footer, so the text is read only after the
            // try block ends.
            try( ArmoredOutputStream armor = new ArmoredOutputStream( out ) )
            {
                armor.write( i == 0 ? generator.generateSecretKeyRing().getEncoded() : generator.generatePublicKeyRing().getEncoded() );
            }
            armored[i] = out.toString();
        }
        return armored;
    }

    private static ConfigStructureProvider provider()
    {
        // Requires a started host; before TestHost.start there is no provider to find.
        return ServerPluginManager.getInstance().getSingleInstance( ConfigStructureProvider.class );
    }

    private Map<String, ConfigProperty> properties( String category, Map<String, String> groupTitles )
    {
        // Linked maps keep the provider's order, so tests can compare key lists by position.
        Map<ConfigPropertyGroup, List<ConfigProperty>> groups = new LinkedHashMap<>();
        provider().addProperties( category, groups, settings );
        Map<String, ConfigProperty> properties = new LinkedHashMap<>();
        groups.forEach( ( group, list ) -> {
            // Group titles go into the caller's map by group key; a title with the same key from a
            // later call overwrites the earlier one.
            groupTitles.put( group.key(), group.displayName() );
            list.forEach( property -> properties.put( property.getKey(), property ) );
        } );
        return properties;
    }

    private JsonArray rows( String category, String list )
    {
        // Titles are not needed here, so a throwaway map is passed; a missing list key ends in a
        // NullPointerException.
        return JsonParser.parseString( properties( category, new LinkedHashMap<>() ).get( list ).getValue() ).getAsJsonArray();
    }

    /** Saves the rows of a list with one more row that uploads a file. */
    private void upload( String category, String list, byte[] file, String password )
    {
        // The existing rows are sent back with the new one, because saving a list deletes every
        // entry whose row is gone.
        JsonArray rows = rows( category, list );
        JsonObject row = new JsonObject();
        // A row with certupload and certpassword but no address is what the provider treats as a
        // new upload; a null password becomes JSON null.
        row.addProperty( "certupload", Base64.getEncoder().encodeToString( file ) );
        row.addProperty( "certpassword", password );
        rows.add( row );
        provider().save( category, Map.of( list, rows.toString() ), settings );
    }

    @Test
    public void pagesListCategoriesSwitchesAndRows() throws Exception
    {
        TestHost.start( folder, "" );
        // Fills all four lists: an own certificate from PKCS#12 with password "pw", a recipient
        // certificate, and a PGP private and public key for the same user.
        CertificateStore.importPkcs12( pkcs12( "alice@example.org", "pw" ), "pw" );
        CertificateStore.saveCertificate( certificate( "bob@example.org" ), false );
        KeyDataAccessor keys = ServerPluginManager.getInstance().getSingleInstance( KeyDataAccessor.class );
        String[] pgp = pgpKeys( "pass" );
        keys.putPrivateKey( pgp[0], "pass" );
        keys.putPublicKey( "dave@example.org", pgp[1] );

        List<ConfigCategory> categories = new ArrayList<>();
        provider().addCategories( categories, settings );
        // S/MIME comes before PGP, and only these two categories are offered.
        assertEquals( List.of( "category.smime", "category.pgp" ), categories.stream().map( ConfigCategory::key ).toList() );
        assertEquals( "S/MIME", categories.get( 0 ).displayName() );

        Map<String, String> titles = new LinkedHashMap<>();
        Map<String, ConfigProperty> smime = properties( "category.smime", titles );
        // Two switches come first, then the list of own certificates and the list of recipients'
        // certificates.
        assertEquals( List.of( "smime.signed", "smime.encryption", "smimeprivate", "smimepublic" ), List.copyOf( smime.keySet() ) );
        assertEquals( "true", smime.get( "smime.signed" ).getValue() );
        assertEquals( "Sign outgoing mails", smime.get( "smime.signed" ).getLabel() );
        assertEquals( "Certificates of recipients (DER or PEM)", titles.get( "smimepublic" ) );

        // The one own certificate gives the first row, with its address, a formatted expiry and a
        // list of five detail pairs that starts with the issuer.
        JsonObject own = rows( "category.smime", "smimeprivate" ).get( 0 ).getAsJsonObject();
        assertEquals( "alice@example.org", own.get( "address" ).getAsString() );
        assertTrue( own.get( "expiredFormatted" ).getAsString().startsWith( "Expires on " ) );
        JsonArray details = own.getAsJsonArray( "certDetails" );
        assertEquals( "Issuer", details.get( 0 ).getAsJsonObject().get( "key" ).getAsString() );
        assertTrue( details.get( 0 ).getAsJsonObject().get( "value" ).getAsString().contains( "alice@example.org" ) );
        assertEquals( 5, details.size() );
        JsonObject recipient = rows( "category.smime", "smimepublic" ).get( 0 ).getAsJsonObject();
        assertEquals( "bob@example.org", recipient.get( "address" ).getAsString() );
        // In recipient rows too, the second detail pair is the subject.
        assertEquals( "Subject", recipient.getAsJsonArray( "certDetails" ).get( 1 ).getAsJsonObject().get( "key" ).getAsString() );

        // The same titles map is reused, so the PGP group titles are added to the S/MIME ones.
        assertEquals( List.of( "pgpprivate", "pgppublic" ), List.copyOf( properties( "category.pgp", titles ).keySet() ) );
        JsonObject secret = rows( "category.pgp", "pgpprivate" ).get( 0 ).getAsJsonObject();
        assertEquals( "Dave <dave@example.org>", secret.get( "address" ).getAsString() );
        // a key without expiry shows the text for no expiry, not its creation date
        assertEquals( "Does not expire", secret.get( "expiredFormatted" ).getAsString() );
        // The key ID is "0x" followed by 40 uppercase hex digits, that is 20 bytes.
        assertTrue( secret.get( "keyID" ).getAsString().matches( "0x[0-9A-F]{40}" ) );
        JsonObject pub = rows( "category.pgp", "pgppublic" ).get( 0 ).getAsJsonObject();
        assertEquals( "dave@example.org", pub.get( "address" ).getAsString() );
        // The public row shows the same key ID as the private one, since both rings come from one
        // key.
        assertEquals( secret.get( "keyID" ), pub.get( "keyID" ) );
    }

    @Test
    public void saveWritesSwitchesImportsUploadsAndDeletesGoneRows() throws Exception
    {
        TestHost.start( folder, "" );
        // Saving a switch writes the text value straight into the current configuration under the
        // store's key.
        provider().save( "category.smime", Map.of( "smime.signed", "false" ), settings );
        assertEquals( "false", ConfigurationManager.getInstance().getCurrent().get( CertificateStore.signedConfigKey ) );

        // a wrong password or passphrase comes back as a message and stores nothing
        byte[] p12 = pkcs12( "alice@example.org", "right" );
        assertThrows( ClientMessageException.class, () -> upload( "category.smime", "smimeprivate", p12, "wrong" ) );
        // After the wrong password nothing was imported, so the list of own certificates stays
        // empty.
        assertEquals( 0, CertificateStore.listCertificates( false ).size() );
        String[] pgp = pgpKeys( "pass" );
        ClientMessageException e = assertThrows( ClientMessageException.class, () -> upload( "category.pgp", "pgpprivate", pgp[0].getBytes(), "nope" ) );
        assertTrue( e.getMessage().startsWith( "The file could not be imported" ), e.getMessage() );
        KeyDataAccessor keys = ServerPluginManager.getInstance().getSingleInstance( KeyDataAccessor.class );
        assertEquals( 0, keys.getPrivateKeyInfos().size() );

        // The same PKCS#12 file imports once the right password is given.
        upload( "category.smime", "smimeprivate", p12, "right" );
        assertEquals( "alice@example.org", CertificateStore.listCertificates( false ).get( 0 ).getAddress() );
        upload( "category.smime", "smimepublic", certificate( "bob@example.org" ).getEncoded(), null );
        // PEM text is built from MIME Base64, which breaks lines at 76 characters, so PEM upload
        // must accept wrapped lines as well as the raw DER upload just before.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString( certificate( "carol@example.org" ).getEncoded() )
            + "\n-----END CERTIFICATE-----\n";
        upload( "category.smime", "smimepublic", pem.getBytes(), null );
        assertNotNull( CertificateStore.findCertificate( "bob@example.org" ) );
        assertNotNull( CertificateStore.findCertificate( "carol@example.org" ) );
        // The secret ring imports only with the passphrase it was encrypted with; public rings
        // need no password.
        upload( "category.pgp", "pgpprivate", pgp[0].getBytes(), "pass" );
        assertEquals( 1, keys.getPrivateKeyInfos().size() );
        upload( "category.pgp", "pgppublic", pgp[1].getBytes(), null );
        assertEquals( pgp[1], keys.getPublicKey( "dave@example.org" ) );

        // a row that is gone deletes its entry, the other rows stay
        JsonArray recipients = rows( "category.smime", "smimepublic" );
        // asList is a live view of the JSON array, so removing the row removes it from recipients
        // itself.
        recipients.asList().removeIf( row -> row.getAsJsonObject().get( "address" ).getAsString().equals( "bob@example.org" ) );
        // The remaining recipient row keeps its certificate, while the empty own list deletes the
        // imported own certificate.
        provider().save( "category.smime", Map.of( "smimepublic", recipients.toString(), "smimeprivate", "[]" ), settings );
        assertNull( CertificateStore.findCertificate( "bob@example.org" ) );
        assertNotNull( CertificateStore.findCertificate( "carol@example.org" ) );
        assertEquals( 0, CertificateStore.listCertificates( false ).size() );
        // Empty PGP lists delete both the private key and the public key stored for the address.
        provider().save( "category.pgp", Map.of( "pgpprivate", "[]", "pgppublic", "[]" ), settings );
        assertEquals( 0, keys.getPrivateKeyInfos().size() );
        assertNull( keys.getPublicKey( "dave@example.org" ) );
    }
}
