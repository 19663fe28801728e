/*
 * Checks the persistence-backed KeyDataAccessor of a host started in a temp folder: storing,
 * listing and removing private and public PGP keys, migrating an old key ring without a
 * passphrase, and that stored entries no longer open with fixed values once a store secret is set.
 * Key infos are compared as "address expiry keyId" strings built by info.
 */
package com.inet.mail.pgp.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.mail.CryptoUtils;
import com.inet.mail.TestHost;
import com.inet.mail.pgp.TestKey;
import com.inet.mail.smime.ExpiredCertificateKey;
import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PersistenceKeyDataAccessorTest
{

    @TempDir
    Path folder;

    private static String info( ExpiredCertificateKey key )
    {
        return key.getAddress() + " " + key.getExpired() + " " + key.getKeyId();
    }

    @Test
    public void storesKeys() throws Exception
    {
        // Each test starts a host in its own temp folder and takes the accessor from it.
        KeyDataAccessor keys = TestHost.start( folder, "" ).getSingleInstance( KeyDataAccessor.class );
        TestKey bob = TestKey.of( "bob" );
        PGPPublicKey master = bob.ring.getPublicKey();
        // The expiry in ms with a space on each side, so it can sit between address and
        // fingerprint.
        String expires = " " + ( master.getCreationTime().getTime() + 86400000L ) + " ";

        // A wrong passphrase fails with IOException and stores nothing: there are no infos and no
        // entries under the key root.
        assertThrows( IOException.class, () -> keys.putPrivateKey( bob.secret, "wrong" ) );
        assertEquals( List.of(), keys.getPrivateKeyInfos() );
        assertEquals( List.of(), PersistenceKeyDataAccessor.getKeyRoot( false ).getChildren() );

        keys.putPrivateKey( bob.secret, bob.passphrase );
        // Private key infos use the full user id and the master key's fingerprint.
        assertEquals( List.of( "Bob <bob@example.org>" + expires + Hex.toHexString( master.getFingerprint() ) ), keys.getPrivateKeyInfos().stream().map( PersistenceKeyDataAccessorTest::info ).toList() );
        assertNotNull( keys.getPrivateKeyRing().getSecretKey( bob.encryptionKey().getKeyID() ) );
        // Text that is not a key fails with IllegalArgumentException instead.
        assertThrows( IllegalArgumentException.class, () -> keys.putPrivateKey( "no key", "" ) );
        // Removal finds the key even though the name and address case differ from the stored user
        // id.
        keys.removePrivateKey( "bob <BOB@example.org>" );
        assertEquals( List.of(), keys.getPrivateKeyInfos() );

        // Stored under a mixed-case address, then found and listed in lower case.
        keys.putPublicKey( "Bob@Example.org", bob.pub );
        assertTrue( keys.containsPublicKeyForIdentifier( "bob@example.org" ) );
        assertEquals( bob.pub, keys.getPublicKey( "BOB@example.org" ) );
        // the expiry of the master key, the fingerprint of the encryption key
        assertEquals( List.of( "bob@example.org" + expires + Hex.toHexString( bob.encryptionKey().getFingerprint() ) ),
                      keys.getPublicKeyInfos().stream().map( PersistenceKeyDataAccessorTest::info ).toList() );
        keys.removePublicKey( "bob@example.org" );
        assertFalse( keys.containsPublicKeyForIdentifier( "bob@example.org" ) );
        assertEquals( List.of(), keys.getPublicKeyInfos() );
    }

    @Test
    public void migratesKeyRingWithoutPassphrase() throws Exception
    {
        KeyDataAccessor keys = TestHost.start( folder, "" ).getSingleInstance( KeyDataAccessor.class );
        // No passphrase and no expiry.
        TestKey old = new TestKey( "Old <old@example.org>", "", 0 );

        KeyDataAccessor.migrateFromOldKeyRing( old.secret );
        // a key without expiry has the expiry 0
        assertEquals( List.of( "Old <old@example.org> 0 " + Hex.toHexString( old.ring.getPublicKey().getFingerprint() ) ),
                      keys.getPrivateKeyInfos().stream().map( PersistenceKeyDataAccessorTest::info ).toList() );
        // The migrated ring is stored under an entry named by the encryption subkey's id.
        assertTrue( PersistenceKeyDataAccessor.getKeyRoot( false ).resolve( old.encryptionKey().getKeyID() + "" ).exists() );
    }

    @Test
    public void encryptsPrivateKeysWithTheStoreSecret() throws Exception
    {
        KeyDataAccessor keys = TestHost.start( folder, "" ).getSingleInstance( KeyDataAccessor.class );
        TestKey bob = TestKey.of( "bob" ), carol = TestKey.of( "carol" );
        keys.putPrivateKey( bob.secret, bob.passphrase );
        // Set only after bob's ring is stored, so the next put has to read an entry written
        // without it.
        ConfigurationManager.getInstance().getCurrent().put( CryptoUtils.storeSecretKey, "installation secret" );
        // the ring stored before the secret was set is still read, and written again with the secret
        keys.putPrivateKey( carol.secret, carol.passphrase );
        assertEquals( 2, keys.getPrivateKeyInfos().size() );

        PersistenceEntry root = PersistenceKeyDataAccessor.getKeyRoot( false );
        long keyId = carol.encryptionKey().getKeyID();
        // Neither the keyring entry, opened with "keyring" as both values, nor carol's entry,
        // opened with values derived from her key id, can be read this way once the secret is set:
        // both throw IllegalStateException.
        assertThrows( IllegalStateException.class, () -> root.resolve( "keyring" ).getCryptoInstance( "keyring".toCharArray(), "keyring".getBytes( StandardCharsets.UTF_8 ) ).getBytes() );
        assertThrows( IllegalStateException.class, () -> root.resolve( keyId + "" ).getCryptoInstance( ( keyId / 13 + "" ).toCharArray(), ( keyId / 17 + "" ).getBytes( StandardCharsets.UTF_8 ) ).getBytes() );
    }
}
