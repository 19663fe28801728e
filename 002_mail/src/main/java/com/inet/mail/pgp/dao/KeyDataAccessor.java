package com.inet.mail.pgp.dao;

import com.inet.annotations.InternalApi;
import com.inet.mail.MailCryptoProvider;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.pgp.PgpUtils;
import com.inet.mail.smime.CertificateInfo;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;

/**
 * A data accessor for the server
 */
@InternalApi
public interface KeyDataAccessor
{

  /**
   * get the public key for 'id'.
   *
   * @param address the address to fetch the key for
   * @return a armored public key
   */
  @Nullable
  String getPublicKey( String address );

  /**
   * Stores the given public key for the given 'address'.
   *
   * @param identifer the identifer to store the key for
   * @param publicKey a armored public key
   */
  void putPublicKey( String identifer, String publicKey );

  /**
   * Removes a public key for 'identifer'
   *
   * @param identifer the identifer to remove the key for
   */
  void removePublicKey( String identifer );

  /**
   * Checks if there is a public key stored for 'identifer'
   *
   * @param identifer the identifer to check for
   * @return true if a public key is contained
   */
  boolean containsPublicKeyForIdentifier( String identifer );

  /**
   * Get the complete private key ring.
   *
   * @return the private key ring
   */
  PGPSecretKeyRingCollection getPrivateKeyRing() throws IOException, PGPException;

  /**
   * Add a private armored key to the keyring.
   *
   * @param privateKey  a armored private key
   * @param passPhrase  the passPhrase, maybe be ""
   * @throws IOException thrown if the key cant be added
   */
  void putPrivateKey( String privateKey, String passPhrase ) throws IOException;

  /**
   * Get the {@link CertificateInfo}s matching the public keys stored.
   *
   * @return a List of {@link CertificateInfo}
   */
  List<CertificateInfo> getPublicKeyInfos();

  /**
   * Get the {@link CertificateInfo}s matching the private keys in the ring.
   *
   * @return a List of {@link CertificateInfo}
   */
  List<CertificateInfo> getPrivateKeyInfos();

  /**
   * Removes a PrivateKey for an email address
   *
   * @param address the address to remove
   */
  void removePrivateKey( String address );

  /**
   * Store the password for a private key
   *
   * @param keyID the id of the key to use
   * @param password the password of the key
   */
  void storePrivateKeyPassphrase( long keyID, String password );

  /**
   * migrate the old key ring. The keys are stored with an empty passphrase.
   *
   * @param armoredKeyRing the old key ring
   */
  static void migrateFromOldKeyRing( String armoredKeyRing ) {
    // Any failure is only logged. The caller cannot tell whether migration succeeded.
    try
    {
      KeyDataAccessor dataAccessor = ServerPluginManager.getInstance().getSingleInstance( KeyDataAccessor.class );
      PGPSecretKeyRingCollection collection = PgpUtils.readSecretKeyRings( armoredKeyRing );
      // The ring is saved before any passphrase check. If a check below fails, the keys stay
      // stored, but the passphrases for the remaining rings are not recorded.
      PersistentKeyDataAccessor.saveKeyRing( collection );
      for( Iterator<PGPSecretKeyRing> keyRings = collection.getKeyRings(); keyRings.hasNext(); )
      {
        PGPSecretKeyRing secretKeyRing = keyRings.next();
        // Verifies that the master key of each ring opens with an empty passphrase. Otherwise it
        // throws, and that passphrase and all later ones are not stored.
        secretKeyRing.getSecretKey().extractPrivateKey(
            new JcePBESecretKeyDecryptorBuilder( new JcaPGPDigestCalculatorProviderBuilder().build() ).setProvider( MailCryptoProvider.getProvider() ).build( "".toCharArray() ) );
        for( Iterator<PGPSecretKey> secretKeys = secretKeyRing.getSecretKeys(); secretKeys.hasNext(); )
        {
          PGPSecretKey secretKey = secretKeys.next();
          // Every key of the ring, including subkeys, gets the empty passphrase recorded.
          dataAccessor.storePrivateKeyPassphrase( secretKey.getKeyID(), "" );
        }
      }

    }
    catch( Exception e )
    {
      BaseEmail.LOGGER.error( e );
    }
  }

}
