/*
 * Tests the static CertificateStore, both its own certificates with private keys and the
 * certificates of others. It covers import from PKCS#12 with its password, parsing PEM and DER,
 * saving, listing, reading and looking up by address, the signing generator and deletion, and
 * refusing or dropping certificates that are about to expire. The store's state is static and
 * cached, so every test starts its host through SmimeCerts.start and clears the cache afterwards.
 */
package com.inet.mail.smime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.mail.CryptoUtils;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CertificateStoreTest
{

    @TempDir
    Path folder;

    // leave no cached certificates of this host folder to other tests
    @AfterEach
    public void clearCache()
    {
        CertificateStore.clearCache();
    }

    @Test
    public void storesCertificates() throws Exception
    {
        SmimeCerts.start( folder, "" );
        ConfigurationManager.getInstance().getCurrent().put( CryptoUtils.storeSecretKey, "installation secret" );
        SmimeCerts alice = new SmimeCerts( "alice@example.com", 30 * SmimeOutMailProcessorTest.DAY );
        SmimeCerts bob = new SmimeCerts( "bob@example.org", 30 * SmimeOutMailProcessorTest.DAY );
        byte[] pkcs12 = alice.pkcs12( "secret" );
        // A wrong password fails with a readable message and leaves the store empty.
        Exception wrong = assertThrows( Exception.class, () -> CertificateStore.importPkcs12( pkcs12, "wrong" ) );
        assertFalse( wrong.getMessage().isBlank() );
        assertEquals( List.of(), CertificateStore.listCertificates( false ) );

        ExpiredCertificateKey own = CertificateStore.importPkcs12( pkcs12, "secret" );
        // A stored certificate is identified by its address together with the expiry time in
        // milliseconds.
        assertEquals( new ExpiredCertificateKey( "alice@example.com", alice.cert.getNotAfter().getTime() ), own );
        assertEquals( List.of( own ), CertificateStore.listCertificates( false ) );
        assertEquals( alice.cert, CertificateStore.readCertificate( false, own ) );
        assertTrue( CertificateStore.hasPrivateKeys() );
        // the stored key needs the secret of the installation, not only the name of its entry
        PersistenceEntry entry = Persistence.getInstance().resolve( "smime/private" ).getChildren().get( 0 ).getChildren().get( 0 );
        assertThrows( IllegalStateException.class, () -> entry.getCryptoInstance( entry.getName().toCharArray(), entry.getName().getBytes( StandardCharsets.UTF_8 ) ).getBytes() );

        // PEM is built from the DER bytes as line-wrapped Base64, and the next lines check that
        // both the PEM text and the raw DER parse to the same certificate.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString( bob.cert.getEncoded() ) + "\n-----END CERTIFICATE-----\n";
        X509Certificate parsed = CertificateStore.parseCertificate( pem.getBytes( StandardCharsets.US_ASCII ) );
        assertEquals( bob.cert, parsed );
        assertEquals( bob.cert, CertificateStore.parseCertificate( bob.cert.getEncoded() ) );
        // Saving with false still lists the certificate under true, so the boolean of
        // listCertificates selects other people's certificates, not the flag passed to
        // saveCertificate.
        ExpiredCertificateKey saved = CertificateStore.saveCertificate( parsed, false );
        assertEquals( List.of( saved ), CertificateStore.listCertificates( true ) );
        assertEquals( bob.cert, CertificateStore.readCertificate( true, saved ) );
        assertEquals( bob.cert, CertificateStore.findCertificate( "bob@example.org" ) );

        // the own certificate serves when no public one is stored
        assertEquals( alice.cert, CertificateStore.findCertificate( "alice@example.com" ) );

        assertNotNull( CertificateStore.getSigningGenerator( "Alice@Example.com" ) );
        // Deletion needs both the address and the expiry, which is the same pair that makes up the
        // key.
        CertificateStore.deleteCertificate( true, "bob@example.org", saved.getExpired() );
        CertificateStore.deleteCertificate( false, own.getAddress(), own.getExpired() );
        assertNull( CertificateStore.getSigningGenerator( "Alice@Example.com" ) );
        assertEquals( List.of(), CertificateStore.listCertificates( true ) );
        assertEquals( List.of(), CertificateStore.listCertificates( false ) );
        assertNull( CertificateStore.readCertificate( true, saved ) );
        assertNull( CertificateStore.findCertificate( "alice@example.com" ) );
        assertFalse( CertificateStore.hasPrivateKeys() );
    }

    @Test
    public void dropsExpiring() throws Exception
    {
        SmimeCerts.start( folder, "" );
        // Valid for 1800000 ms, which is 30 minutes.
        X509Certificate expiring = new SmimeCerts( "bob@example.org", 1800000L ).cert;
        // With false, a certificate this close to expiry is refused: the method returns null and
        // nothing is stored.
        assertNull( CertificateStore.saveCertificate( expiring, false ) );
        assertEquals( List.of(), CertificateStore.listCertificates( true ) );
        // With true, it is stored anyway, but the lookup by address then returns null and removes
        // it, leaving the list empty.
        CertificateStore.saveCertificate( expiring, true );
        assertEquals( 1, CertificateStore.listCertificates( true ).size() );
        assertNull( CertificateStore.findCertificate( "bob@example.org" ) );
        assertEquals( List.of(), CertificateStore.listCertificates( true ) );
    }
}
