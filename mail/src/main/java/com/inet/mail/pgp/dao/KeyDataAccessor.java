package com.inet.mail.pgp.dao;

import com.inet.annotations.InternalApi;
import com.inet.mail.CryptoUtils;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.pgp.PgpKeyUtils;
import com.inet.mail.smime.ExpiredCertificateKey;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

/**
 * Access to PGP keys.
 */
@InternalApi
public interface KeyDataAccessor
{

  /**
   * Get a public key.
   *
   * @param identifier the user identifier to query the public key
   * @return value or null
   */
  @Nullable
  public String getPublicKey( String identifier );

  /**
   * Add a public key
   *
   * @param identifier the user identifier associated with this key
   * @param armoredKey public key
   */
  public void putPublicKey( String identifier, String armoredKey );

  /**
   * Remove a public key
   *
   * @param identifier the user identifier to query the public key
   */
  public void removePublicKey( String identifier );

  /**
   * Check if a public key is available
   *
   * @param identifier key identifier
   * @return true, if available
   */
  public boolean containsPublicKeyForIdentifier( String identifier );

  /**
   * The keyring allows access to the private keys stored in the server.
   *
   * @return the current keyring
   * @throws IOException in case of a read operation problem
   * @throws PGPException in case of problems to interpret the object
   */
  public PGPSecretKeyRingCollection getPrivateKeyRing() throws IOException, PGPException;

  /**
   * Import a private key.
   *
   * @param armoredKeys skey file content
   * @param password password for private key
   * @throws IOException in case of reading errors
   */
  public void putPrivateKey( String armoredKeys, String password ) throws IOException;

  /**
   * Get info to available public keys.
   *
   * @return list of public key infos
   */
  public List<ExpiredCertificateKey> getPublicKeyInfos();

  /**
   * Get info to available private keys.
   *
   * @return list of private key infos
   */
  public List<ExpiredCertificateKey> getPrivateKeyInfos();

  /**
   * Delete the private key for a email address from the keyring.
   *
   * @param address the email address to identify the private key
   */
  public void removePrivateKey( String address );

  /**
   * Imports a passphrase for an existing private key.
   *
   * @param keyId key id for the passphrase
   * @param passphrase passphrase
   */
  void storePrivateKeyPassphrase( long keyId, String passphrase );

  /**
   * Migrates a serialized keyring, whose keys are protected by an empty passphrase, into the current storage.
   */
  static void migrateFromOldKeyRing( String serializedKeyRing )
  {
    try
    {
      // The registered instance stores the passphrases, so it is fetched before anything is
      // parsed.
      KeyDataAccessor keyDataAccessor = ServerPluginManager.getInstance().getSingleInstance( KeyDataAccessor.class );
      PGPSecretKeyRingCollection keyRing = PgpKeyUtils.parseSecretKeyRings( serializedKeyRing );
      // The ring is saved before the passphrase check, so it stays stored even if the check below
      // throws.
      PersistenceKeyDataAccessor.savePrivateKeyRing( keyRing );

      Iterator<PGPSecretKeyRing> iterator = keyRing.getKeyRings();
      while( iterator.hasNext() )
      {
        PGPSecretKeyRing secretKeyRing = iterator.next();
        // Verify key access with an empty passphrase
        PBESecretKeyDecryptor emptyPassphrase = new JcePBESecretKeyDecryptorBuilder( new JcaPGPDigestCalculatorProviderBuilder().build() )
                                                                                                                                              .setProvider( CryptoUtils.getProvider() )
                                                                                                                                              .build( "".toCharArray() );
        // This throws unless the primary secret key opens with an empty passphrase. The exception
        // ends the loop, so no passphrases are stored for this ring or any later one.
        secretKeyRing.getSecretKey().extractPrivateKey( emptyPassphrase );

        Iterator<PGPSecretKey> secretKeysIterator = secretKeyRing.getSecretKeys();
        while( secretKeysIterator.hasNext() )
        {
          PGPSecretKey secretKey = secretKeysIterator.next();
          // The empty passphrase is stored under every key id, subkeys included, so a lookup by
          // subkey id finds it.
          keyDataAccessor.storePrivateKeyPassphrase( secretKey.getKeyID(), "" );
        }
      }
    }
    catch( Exception e )
    {
      // Failures are only logged; the caller is not told.
      BaseEmail.LOGGER.error( e );
    }
  }

}
