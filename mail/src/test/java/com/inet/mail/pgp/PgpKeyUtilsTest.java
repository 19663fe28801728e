/*
 * Checks PgpKeyUtils on armored key rings made by TestKey: matching user ids by address, key infos
 * with expiry and fingerprint, the encryption subkey, and the expiry time per address. Two rings
 * are concatenated into one armored block to test collections, once with different addresses and
 * once with the same address.
 */
package com.inet.mail.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.mail.TestHost;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PgpKeyUtilsTest
{

    @TempDir
    Path folder;

    @Test
    public void readsKeys() throws Exception
    {
        TestHost.start( folder, "" );
        // bob is valid for a day; old has no expiry and an empty passphrase.
        TestKey bob = TestKey.of( "bob" ), old = new TestKey( "Old <old@example.org>", "", 0 );
        String both = TestKey.armor( Arrays.concatenate( bob.ring.toCertificate().getEncoded(), old.ring.toCertificate().getEncoded() ) );
        PGPPublicKey master = bob.ring.getPublicKey();
        // Creation time plus 86400000 ms, the one day bob's key is valid; a key without expiry
        // reports 0.
        long expires = master.getCreationTime().getTime() + 86400000L;

        assertEquals( "Bob <bob@example.org>", PgpKeyUtils.getMatchingUserIds( both, "BOB@example.org" ) );
        assertEquals( "", PgpKeyUtils.getMatchingUserIds( both, "ob@example.org" ) );
        // the order of the rings in a collection follows their random key ids
        assertEquals( Set.of( "Bob <bob@example.org>", "Old <old@example.org>" ), Set.of( PgpKeyUtils.getMatchingUserIds( both, null ).split( ";" ) ) );

        assertEquals( Set.of( "Bob <bob@example.org> " + expires + " " + Hex.toHexString( master.getFingerprint() ),
                              "Old <old@example.org> 0 " + Hex.toHexString( old.ring.getPublicKey().getFingerprint() ) ),
                      PgpKeyUtils.getKeyInfos( both ).stream().map( k -> k.getAddress() + " " + k.getExpired() + " " + k.getKeyId() ).collect( Collectors.toSet() ) );
        // each ring has the expiry of its own key, also for the same address
        TestKey renewed = new TestKey( "Bob <bob@example.org>", "", 0 );
        String rings = TestKey.armor( Arrays.concatenate( bob.ring.toCertificate().getEncoded(), renewed.ring.toCertificate().getEncoded() ) );
        assertEquals( Set.of( expires + " " + Hex.toHexString( master.getFingerprint() ), "0 " + Hex.toHexString( renewed.ring.getPublicKey().getFingerprint() ) ),
                      PgpKeyUtils.getKeyInfos( rings ).stream().map( k -> k.getExpired() + " " + k.getKeyId() ).collect( Collectors.toSet() ) );

        // The encryption key found is the subkey, not the signing master key; a master key on its
        // own has none and throws.
        assertEquals( bob.encryptionKey().getKeyID(), PgpKeyUtils.findEncryptionKey( bob.pub ).getKeyID() );
        assertThrows( PGPException.class, () -> PgpKeyUtils.findEncryptionKey( TestKey.armor( master.getEncoded() ) ) );

        assertEquals( expires, PgpKeyUtils.getExpiryTime( bob.pub, "bob@example.org" ) );
        // old has no expiry, and carol has no key in bob's ring, so both give 0.
        assertEquals( 0, PgpKeyUtils.getExpiryTime( both, "old@example.org" ) );
        assertEquals( 0, PgpKeyUtils.getExpiryTime( bob.pub, "carol@example.org" ) );
    }
}
