/*
 * Stores PGP keys in the persistence tree under two nodes. Each public key is an armored string in
 * its own child entry, named by the lowercased identifier in URL-safe Base64. All private keys
 * live in one armored keyring collection kept in an encrypted crypto entry named "keyring", next
 * to one encrypted entry per key ID that holds that key's passphrase. Adding or removing a private
 * key reads the whole collection, builds a new one and writes it back through saveKeyRing, which
 * KeyDataAccessor's migration also calls. The listing methods convert stored keys to
 * CertificateInfo entries with address, expiry and hex fingerprint.
 */
package com.inet.mail.pgp.dao;

import com.inet.mail.CryptoUtils;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.pgp.PgpUtils;
import com.inet.mail.smime.CertificateInfo;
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
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * A {@link KeyDataAccessor} that stores the keys in the persistence
 */
@SuppressFBWarnings( value = "HARD_CODE_KEY", justification = "keys of the code are used with the secret of the installation" )
public class PersistentKeyDataAccessor implements KeyDataAccessor
{

  @Nonnull
  public static PersistenceEntry getKeyStore( boolean publicKeys ) {
    // Every entry this class touches hangs under one of these two nodes, and the passphrase
    // entries share the private node with the "keyring" entry.
    return Persistence.getInstance().resolve( publicKeys ? "/pgp/public" : "/pgp/private" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public String getPublicKey( String identifer )
  {
    // Because the identifier is lowercased before encoding, "A@x" and "a@x" read and write the
    // same entry.
    return getKeyStore( true ).resolve( encodeIdentifier( identifer ) ).getString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void putPublicKey( String identifer, String publicKey )
  {
    getKeyStore( true ).resolve( encodeIdentifier( identifer ) ).setString( publicKey );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removePublicKey( String identifer )
  {
    getKeyStore( true ).resolve( encodeIdentifier( identifer ) ).deleteValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsPublicKeyForIdentifier( String id )
  {
    return getKeyStore( true ).resolve( encodeIdentifier( id ) ).exists();
  }

  /**
   * Encode the 'id' as lower case UTF-8 into URL safe Base64
   *
   * @param id the id to encode
   * @return the encoded id
   */
  @Nonnull
  private static String encodeIdentifier( @Nonnull String id )
  {
    // Example: "Ab" becomes "ab", whose bytes 0x61 0x62 encode to "YWI" with the trailing "="
    // dropped, so decodeIdentifier only restores the lowercased form.
    return Base64.getUrlEncoder().withoutPadding().encodeToString( id.toLowerCase().getBytes( StandardCharsets.UTF_8 ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PGPSecretKeyRingCollection getPrivateKeyRing() throws IOException, PGPException
  {
    PersistenceEntry persistenceEntry = getKeyStore( false ).resolve( "keyring" );
    // A missing ring yields an empty collection, so putPrivateKey can start the first import from
    // nothing.
    if( !persistenceEntry.exists() )
    {
      return new PGPSecretKeyRingCollection( Collections.emptyList() );
    }
    // Uses the same entry name and salt as saveKeyRing.
    byte[] bytes = CryptoUtils.getCryptoEntry( persistenceEntry, "keyring", "keyring".getBytes( StandardCharsets.UTF_8 ), false ).getBytes();
    // PGPUtil.getDecoderStream detects armor, so the armored text written by saveKeyRing is read
    // back as binary key data.
    return new PGPSecretKeyRingCollection( PGPUtil.getDecoderStream( new ByteArrayInputStream( bytes ) ), new JcaKeyFingerprintCalculator() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void putPrivateKey( String privateKey, String passPhrase ) throws IOException
  {
    try
    {
      PGPSecretKeyRingCollection privateKeyRing = getPrivateKeyRing();
      Iterator<PGPSecretKeyRing> keyRings = PgpUtils.readSecretKeyRings( privateKey ).getKeyRings();
      boolean added = false;
      IllegalArgumentException ex = null;
      // Each ring in the input is tried on its own. A ring whose checks throw
      // IllegalArgumentException is skipped and that exception is remembered, while any
      // PGPException leaves the loop and ends the call as an IOException before the collection is
      // saved.
      while( keyRings.hasNext() )
      {
        try
        {
          PGPSecretKeyRing secretKeyRing = keyRings.next();
          // extracting the private key verifies the passphrase
          PGPSecretKey secretKey = secretKeyRing.getSecretKey();
          secretKey.extractPrivateKey( new JcePBESecretKeyDecryptorBuilder( new JcaPGPDigestCalculatorProviderBuilder().build() ).build( passPhrase.toCharArray() ) );
          for( Iterator<PGPSecretKey> secretKeys = secretKeyRing.getSecretKeys(); secretKeys.hasNext(); )
          {
            PGPSecretKey key = secretKeys.next();
            storePrivateKeyPassphrase( key.getKeyID(), passPhrase );
          }
          // addSecretKeyRing returns a new collection and throws IllegalArgumentException when a
          // ring with the same key ID is already present, so re-importing a stored ring skips it.
          privateKeyRing = PGPSecretKeyRingCollection.addSecretKeyRing( privateKeyRing, secretKeyRing );
          added = true;
        }
        catch( IllegalArgumentException e )
        {
          ex = e;
        }
      }
      if( !added )
      {
        // When no ring was added, the last skipped ring's exception is rethrown, or "Not a PGP
        // key" when the input held no rings at all.
        throw ex != null ? ex : new IllegalArgumentException( "Not a PGP key" );
      }
      // Written once after the loop, so the stored ring only changes when at least one ring was
      // added.
      saveKeyRing( privateKeyRing );
    }
    catch( PGPException e )
    {
      throw new IOException( e );
    }
  }

  /**
   * Write a new keyring to storage
   *
   * @param privateKeyRing the keyring to write
   * @throws IOException is thrown if a problem occurs while writing or armoring the keyring
   */
  static void saveKeyRing( PGPSecretKeyRingCollection privateKeyRing ) throws IOException {
    // Armors the whole collection and writes it over the single "keyring" entry, so callers must
    // pass the complete set of rings they want kept.
    String armored = PgpUtils.armor( privateKeyRing );
    CryptoUtils.getCryptoEntry( getKeyStore( false ).resolve( "keyring" ), "keyring", "keyring".getBytes( StandardCharsets.UTF_8 ), true ).setString( armored );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void storePrivateKeyPassphrase( long keyID, String password )
  {
    // Each passphrase is stored under its key ID, with a password and salt derived by integer
    // division and the secret of the installation. For key ID 1000 this gives password "76" and
    // salt "58". Changing the divisors makes stored passphrases unreadable.
    CryptoUtils.getCryptoEntry( getKeyStore( false ).resolve( "" + keyID ), "" + keyID / 13, ( "" + keyID / 17 ).getBytes( StandardCharsets.UTF_8 ), true ).setString( password );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<CertificateInfo> getPublicKeyInfos()
  {
    return getKeyStore( true )
                              .getChildren()
                              .stream()
                              .map( c -> {
                                // Children without a string value, or whose key or expiry cannot
                                // be read, become null and are filtered out, so one bad entry does
                                // not fail the listing.
                                String armored = c.getString();
                                if( armored == null )
                                {
                                  return null;
                                }
                                try
                                {
                                  PGPPublicKey key = PgpUtils.readPublicKey( armored );
                                  // The child name is decoded back to the lowercased identifier it
                                  // was stored under.
                                  String mail = decodeIdentifier( c.getName() );
                                  long time = PgpUtils.getExpirationTime( armored, mail );
                                  return new CertificateInfo( mail, time, Hex.toHexString( key.getFingerprint() ) );
                                }
                                catch( Exception ex )
                                {
                                  return null;
                                }
                              } )
                              .filter( c -> c != null )
                              .collect( Collectors.toList() );

  }

  /**
   * Decodes the 'id' from URL safe Base64 as UTF-8
   *
   * @param id the id to decode
   * @return the decoded id
   */
  private static String decodeIdentifier( String id )
  {
    return new String( Base64.getUrlDecoder().decode( id ), StandardCharsets.UTF_8 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<CertificateInfo> getPrivateKeyInfos()
  {
    List<CertificateInfo> infos = new ArrayList<>();
    try
    {
      // One CertificateInfo is produced per user ID of every secret key, so a key with two user
      // IDs yields two entries and a key without user IDs yields none.
      PGPSecretKeyRingCollection collection = getPrivateKeyRing();
      for( Iterator<PGPSecretKeyRing> keyRings = collection.getKeyRings(); keyRings.hasNext(); )
      {
        PGPSecretKeyRing secretKeyRing = keyRings.next();
        for( Iterator<PGPSecretKey> secretKeys = secretKeyRing.getSecretKeys(); secretKeys.hasNext(); )
        {
          PGPSecretKey secretKey = secretKeys.next();
          for( Iterator<String> ids = secretKey.getUserIDs(); ids.hasNext(); )
          {
            String id = ids.next();
            PGPPublicKey publicKey = secretKey.getPublicKey();
            // Expiry in milliseconds. For creation time 1,000,000 ms and 86,400 valid seconds,
            // this gives 87,400,000. Zero valid seconds means the key never expires, given as 0.
            infos.add( new CertificateInfo( id, publicKey.getValidSeconds() == 0 ? 0 : publicKey.getCreationTime().getTime() + publicKey.getValidSeconds() * 1000, Hex.toHexString( publicKey.getFingerprint() ) ) );
          }
        }
      }
      return infos;
    }
    catch( Exception e )
    {
      // do nothing
    }
    // Any failure while reading discards the entries already collected and returns an empty list.
    return new ArrayList<>();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removePrivateKey( String address )
  {
    // Only a user ID equal to the address apart from case matches, for example "a@x" against
    // "A@X". The whole ring holding that key is removed and saved, and the scan stops, so one call
    // removes at most one ring. No match writes nothing, and errors are logged rather than thrown.
    try
    {
      PGPSecretKeyRingCollection privateKeyRing = getPrivateKeyRing();
      Iterator<PGPSecretKeyRing> keyRings = privateKeyRing.getKeyRings();
      while( keyRings.hasNext() )
      {
        PGPSecretKeyRing secretKeyRing = keyRings.next();
        Iterator<PGPSecretKey> secretKeys = secretKeyRing.getSecretKeys();
        while( secretKeys.hasNext() )
        {
          PGPSecretKey secretKey = secretKeys.next();
          Iterator<String> userIds = secretKey.getUserIDs();
          while( userIds.hasNext() )
          {
            String userID = userIds.next();
            if( address.equalsIgnoreCase( userID ) )
            {
              PGPSecretKeyRingCollection newCollection = PGPSecretKeyRingCollection.removeSecretKeyRing( privateKeyRing, secretKeyRing );
              saveKeyRing( newCollection );
              return;
            }
          }
        }
      }
    }
    catch( Exception e )
    {
      BaseEmail.LOGGER.error( e );
    }
  }

}
