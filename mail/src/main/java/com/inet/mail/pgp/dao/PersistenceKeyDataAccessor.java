/*
 * Stores PGP keys in the persistence tree. Public keys are kept as armored strings, one entry per
 * identifier under /pgp/public. All private keys are kept as one armored secret keyring in an
 * encrypted "keyring" entry under /pgp/private, next to one encrypted passphrase entry per key id.
 * Each change to private keys reads the whole ring with getPrivateKeyRing, changes the collection
 * in memory, and writes it back with savePrivateKeyRing. The info methods parse the stored keys
 * through PgpKeyUtils and turn them into ExpiredCertificateKey entries of user id, expiry time in
 * milliseconds and hex fingerprint.
 */
package com.inet.mail.pgp.dao;

import com.inet.mail.CryptoUtils;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.pgp.PgpKeyUtils;
import com.inet.mail.smime.ExpiredCertificateKey;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * Access to PGP keys persisted in /pgp/public and /pgp/private
 */
@SuppressFBWarnings( value = "HARD_CODE_KEY", justification = "keys of the code are used with the secret of the installation" )
public class PersistenceKeyDataAccessor implements KeyDataAccessor
{

  public static @Nonnull PersistenceEntry getKeyRoot( boolean isPublic )
  {
    // Both roots are resolved anew on each call; the private root holds the "keyring" entry and
    // the decimal key-id entries side by side.
    return Persistence.getInstance().resolve( isPublic ? "/pgp/public" : "/pgp/private" );
  }

  @Override
  public @Nullable String getPublicKey( String identifier )
  {
    return getKeyRoot( true ).resolve( encodeIdentifier( identifier ) ).getString();
  }

  @Override
  public void putPublicKey( String identifier, String armoredKey )
  {
    getKeyRoot( true ).resolve( encodeIdentifier( identifier ) ).setString( armoredKey );
  }

  @Override
  public void removePublicKey( String identifier )
  {
    getKeyRoot( true ).resolve( encodeIdentifier( identifier ) ).deleteValue();
  }

  @Override
  public boolean containsPublicKeyForIdentifier( String identifier )
  {
    return getKeyRoot( true ).resolve( encodeIdentifier( identifier ) ).exists();
  }

  private static @Nonnull String encodeIdentifier( @Nonnull String identifier )
  {
    // Identifiers are lowercased first, so "A@B" and "a@b" share an entry. URL-safe Base64 without
    // padding keeps the name to letters, digits, '-' and '_'; for example "a@b" becomes "YUBi".
    return Base64.getUrlEncoder().withoutPadding().encodeToString( identifier.toLowerCase().getBytes( StandardCharsets.UTF_8 ) );
  }

  @Override
  public PGPSecretKeyRingCollection getPrivateKeyRing() throws IOException, PGPException
  {
    PersistenceEntry root = getKeyRoot( false );
    PersistenceEntry keyRing = root.resolve( "keyring" );
    if( !keyRing.exists() )
    {
      // With no stored keyring the result is an empty collection, so callers such as putPrivateKey
      // can add to it without a special case.
      return new PGPSecretKeyRingCollection( Collections.EMPTY_LIST );
    }

    // Uses the same entry name, password and salt as savePrivateKeyRing. The decrypted bytes are
    // armored text, which getDecoderStream unwraps before parsing.
    byte[] data = CryptoUtils.getCryptoEntry( keyRing, "keyring", "keyring".getBytes( StandardCharsets.UTF_8 ), false ).getBytes();
    return new PGPSecretKeyRingCollection( PGPUtil.getDecoderStream( new ByteArrayInputStream( data ) ),
                                           new JcaKeyFingerprintCalculator() );
  }

  @Override
  public void putPrivateKey( String armoredKeys, String passphrase ) throws IOException
  {
    try
    {
      PGPSecretKeyRingCollection originalKeyRing = getPrivateKeyRing();
      Iterator<PGPSecretKeyRing> iterator = PgpKeyUtils.parseSecretKeyRings( armoredKeys ).getKeyRings();
      boolean found = false;
      IllegalArgumentException exception = null;
      while( iterator.hasNext() )
      {
        // validate the key by extracting it with the given passphrase
        try
        {
          PGPSecretKeyRing secretKeyRing = iterator.next();
          PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder( new JcaPGPDigestCalculatorProviderBuilder().build() ).build( passphrase.toCharArray() );
          // A wrong passphrase makes extractPrivateKey throw PGPException, which the inner catch
          // does not handle. It ends the whole import as an IOException before the keyring is
          // saved, though passphrases of rings checked earlier are already stored by then.
          secretKeyRing.getSecretKey().extractPrivateKey( decryptor );

          Iterator<PGPSecretKey> secretKeysIterator = secretKeyRing.getSecretKeys();
          while( secretKeysIterator.hasNext() )
          {
            PGPSecretKey secretKey = secretKeysIterator.next();
            storePrivateKeyPassphrase( secretKey.getKeyID(), passphrase );
          }
          // addSecretKeyRing returns a new collection. It throws IllegalArgumentException when a
          // ring with the same master key id is already present, and the catch below records that
          // like an unusable ring, after its passphrases were stored above.
          originalKeyRing = PGPSecretKeyRingCollection.addSecretKeyRing( originalKeyRing, secretKeyRing );
          found = true;
        }
        catch( IllegalArgumentException ex )
        {
          // this is not a usable key, remember the error and check the next one
          exception = ex;
        }
      }
      if( !found )
      {
        // Reached when the input held no ring at all or every ring failed; the last recorded error
        // is rethrown, otherwise a generic one.
        throw exception != null ? exception : new IllegalArgumentException( "Not a PGP key" );
      }
      // There is a single save after the loop, so either all accepted rings are written or none.
      savePrivateKeyRing( originalKeyRing );
    }
    catch( PGPException ex )
    {
      throw new IOException( ex );
    }
  }

  static void savePrivateKeyRing( PGPSecretKeyRingCollection keyRing ) throws IOException
  {
    // The whole collection overwrites the previous entry, so the caller must pass the full ring,
    // not just new keys.
    String serializedKeyRing = PgpKeyUtils.toArmoredString( keyRing );
    CryptoUtils.getCryptoEntry( getKeyRoot( false ).resolve( "keyring" ), "keyring",
                                "keyring".getBytes( StandardCharsets.UTF_8 ), true ).setString( serializedKeyRing );
  }

  @Override
  public void storePrivateKeyPassphrase( long keyId, String passphrase )
  {
    // The entry name is the key id in decimal, and the password and salt come from it by integer
    // division, with the secret of the installation. For example, id 170 gives password "13" and
    // salt "10".
    CryptoUtils.getCryptoEntry( getKeyRoot( false ).resolve( keyId + "" ), ( keyId / 13 ) + "",
                                ( ( keyId / 17 ) + "" ).getBytes( StandardCharsets.UTF_8 ), true ).setString( passphrase );
  }

  @Override
  public List<ExpiredCertificateKey> getPublicKeyInfos()
  {
    // Each child of the public root is one identifier. Entries without a string value, with a name
    // that is not valid Base64, or without an encryption key are mapped to null and dropped by the
    // filter.
    return getKeyRoot( true ).getChildren().stream().map( entry -> {
      String key = entry.getString();
      if( key == null )
      {
        return null;
      }
      try
      {
        // The fingerprint shown is that of the first encryption-capable key, which may be a
        // subkey, while the expiry comes from the key carrying a matching user id.
        PGPPublicKey publicKey = PgpKeyUtils.findEncryptionKey( key );
        String identifier = decodeIdentifier( entry.getName() );
        long expiryTime = PgpKeyUtils.getExpiryTime( key, identifier );
        return new ExpiredCertificateKey( identifier, expiryTime, Hex.toHexString( publicKey.getFingerprint() ) );
      }
      catch( Exception ex )
      {
        // keys that can't be parsed are skipped
      }
      return null;
    } ).filter( entry -> entry != null ).collect( Collectors.toList() );
  }

  private static String decodeIdentifier( String identifier )
  {
    // Reverses encodeIdentifier, so the result is the lowercased identifier; a name that is not
    // Base64 makes decode throw IllegalArgumentException.
    byte[] decode = Base64.getUrlDecoder().decode( identifier );
    return new String( decode, StandardCharsets.UTF_8 );
  }

  @Override
  /**
   * Get info to available private keys
   * 
   * @return list of private key infos
   */
  public List<ExpiredCertificateKey> getPrivateKeyInfos()
  {
    List<ExpiredCertificateKey> keyEntrys = new ArrayList<>();
    try
    {
      // One entry is produced per user id of each secret key in every ring.
      Iterator<PGPSecretKeyRing> keyRings = getPrivateKeyRing().getKeyRings();
      while( keyRings.hasNext() )
      {
        Iterator<PGPSecretKey> secretKeys = keyRings.next().getSecretKeys();
        while( secretKeys.hasNext() )
        {
          PGPSecretKey key = secretKeys.next();
          Iterator<String> userIDs = key.getUserIDs();
          while( userIDs.hasNext() )
          {
            // the expiry date of the key carrying the user id is used
            String email = userIDs.next();
            PGPPublicKey publicKey = key.getPublicKey();
            // 0 valid seconds means the key never expires, which is given as 0.
            keyEntrys.add( new ExpiredCertificateKey( email,
                                                      publicKey.getValidSeconds() == 0 ? 0 : publicKey.getCreationTime().getTime()
                                                          + publicKey.getValidSeconds() * 1000,
                                                      Hex.toHexString( publicKey.getFingerprint() ) ) );
          }
        }
      }
    }
    catch( Exception ex )
    {
      // Any failure, in reading the ring or a key, discards the entries gathered so far and yields
      // an empty list.
      return new ArrayList<>();
    }
    return keyEntrys;
  }

  @Override
  public void removePrivateKey( String address )
  {
    try
    {
      PGPSecretKeyRingCollection keyRing = getPrivateKeyRing();
      Iterator<PGPSecretKeyRing> keyRings = keyRing.getKeyRings();
      while( keyRings.hasNext() )
      {
        PGPSecretKeyRing secretKeyRing = keyRings.next();
        Iterator<PGPSecretKey> secretKeys = secretKeyRing.getSecretKeys();
        while( secretKeys.hasNext() )
        {
          PGPSecretKey pgpSecretKey = secretKeys.next();
          Iterator<String> userIDs = pgpSecretKey.getUserIDs();
          while( userIDs.hasNext() )
          {
            String userId = userIDs.next();
            // The address must equal the whole user id apart from case; a user id like "Name
            // <a@b>" does not match "a@b" here.
            if( address.equalsIgnoreCase( userId ) )
            {
              // The entire ring containing the matching key is removed, with all its subkeys, and
              // only the first match is handled before returning.
              keyRing = PGPSecretKeyRingCollection.removeSecretKeyRing( keyRing, secretKeyRing );
              savePrivateKeyRing( keyRing );
              return;
            }
          }
        }
      }
    }
    catch( Exception ex )
    {
      // Failures are only logged; the stored keyring then stays as it was.
      BaseEmail.LOGGER.error( ex );
    }
  }

}
