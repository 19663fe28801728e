package com.inet.mail.pgp;

import com.inet.mail.smime.ExpiredCertificateKey;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.util.encoders.Hex;

/**
 * Util to parse the fields of pgp keys.
 */
public class PgpKeyUtils
{

  /**
   * Get a matching user id information of all public keys matching the given address,
   * 
   * @param armoredKeys keyring in armored format
   * @param address an email address to find matching user ids
   * @return list of all matching user ids separated by ;
   * @throws IOException in case of a read operation problem
   * @throws PGPException in case of problems to interpret the object
   */
  public static String getMatchingUserIds( String armoredKeys, String address ) throws IOException, PGPException
  {
    // A null address becomes empty, and an empty address matches every user id that contains an
    // email address.
    if( address == null )
    {
      address = "";
    }

    InputStream decoderStream = PGPUtil.getDecoderStream( new ByteArrayInputStream( armoredKeys.getBytes() ) );
    Iterator<PGPPublicKeyRing> keyRings = new PGPPublicKeyRingCollection( decoderStream,
                                                                          new JcaKeyFingerprintCalculator() ).getKeyRings();
    List<String> userIdList = new ArrayList<>();
    while( keyRings.hasNext() )
    {
      PGPPublicKeyRing keyRing = keyRings.next();
      // Only the user ids of the ring's primary key are checked; subkeys are ignored.
      PGPPublicKey publicKey = keyRing.getPublicKey();

      Iterator<String> userIds = publicKey.getUserIDs();
      while( userIds.hasNext() )
      {
        String userId = userIds.next();
        if( matchesUserId( address, userId ) )
        {
          userIdList.add( userId );
        }
      }
    }
    return String.join( ";", userIdList );
  }

  private static boolean matchesUserId( String address, String userId )
  {
    return userId != null && (userId.equalsIgnoreCase( address.toLowerCase() )
                              || userId.toLowerCase().trim().endsWith( "<" + address.toLowerCase() + ">" )
                              || address.isBlank() && EmailAddressHelper.get().getFirstEmailAddress( userId ) != null);
  }

  /**
   * Get the fingerprint of all keys found in the given keyring.
   * 
   * @param armoredKeys keyring in armored format
   * @return a list of all public keys
   * @throws IOException in case of a read operation problem
   * @throws PGPException in case of problems to interpret the object
   */
  public static List<ExpiredCertificateKey> getKeyInfos( String armoredKeys ) throws IOException, PGPException
  {
    InputStream decoderStream = PGPUtil.getDecoderStream( new ByteArrayInputStream( armoredKeys.getBytes() ) );
    Iterator<PGPPublicKeyRing> keyRings = new PGPPublicKeyRingCollection( decoderStream,
                                                                          new JcaKeyFingerprintCalculator() ).getKeyRings();
    List<ExpiredCertificateKey> result = new ArrayList<>();
    while( keyRings.hasNext() )
    {
      PGPPublicKeyRing keyRing = keyRings.next();
      // Gives one entry per user id of the primary key, and all entries of a ring share the
      // primary key's fingerprint.
      Iterator<String> userIds = keyRing.getPublicKey().getUserIDs();
      while( userIds.hasNext() )
      {
        String userId = userIds.next();
        // The expiry is that of the ring's primary key, which carries the user id; 0 if it never
        // expires.
        PGPPublicKey primaryKey = keyRing.getPublicKey();
        long expiryTime = primaryKey.getValidSeconds() == 0 ? 0 : primaryKey.getCreationTime().getTime() + primaryKey.getValidSeconds() * 1000;
        result.add( new ExpiredCertificateKey( userId, expiryTime,
                                               Hex.toHexString( keyRing.getPublicKey().getFingerprint() ) ) );
      }
    }
    return result;
  }

  /**
   * Get the first sub key which can be used to encrypt.
   * 
   * @param armoredKeys public key
   * @return a public key
   * @throws IOException in case of a read operation problem
   * @throws PGPException in case of problems to interpret the object
   */
  public static PGPPublicKey findEncryptionKey( String armoredKeys ) throws IOException, PGPException
  {
    InputStream decoderStream = PGPUtil.getDecoderStream( new ByteArrayInputStream( armoredKeys.getBytes() ) );
    Iterator<PGPPublicKeyRing> keyRings = new PGPPublicKeyRingCollection( decoderStream,
                                                                          new JcaKeyFingerprintCalculator() ).getKeyRings();
    while( keyRings.hasNext() )
    {
      // Walks all keys, subkeys included, in ring order; the first usable key across all rings is
      // returned.
      Iterator<PGPPublicKey> keys = keyRings.next().getPublicKeys();
      while( keys.hasNext() )
      {
        PGPPublicKey key = keys.next();
        if( isUsableEncryptionKey( key ) )
        {
          return key;
        }
      }
    }
    // Also thrown for input that holds no key rings.
    throw new PGPException( "No key found" );
  }

  /**
   * Check if a key can be used to encrypt, based on the key flags of its signatures.
   * 
   * @param key public key
   * @return true, if the key can be used to encrypt
   */
  private static boolean isUsableEncryptionKey( PGPPublicKey key )
  {
    // The algorithm check alone is not enough; a signature must also grant an encryption flag.
    if( !key.isEncryptionKey() )
    {
      return false;
    }
    Iterator<PGPSignature> signatures = key.getSignatures();
    while( signatures.hasNext() )
    {
      PGPSignature signature = signatures.next();
      PGPSignatureSubpacketVector hashedSubPackets = signature.getHashedSubPackets();
      // Signatures without hashed subpackets are skipped, and a missing key flags subpacket reads
      // as 0. So a key whose signatures carry no flags is rejected.
      if( hashedSubPackets != null )
      {
        int keyFlags = hashedSubPackets.getKeyFlags();
        // Either encryption flag is enough.
        if( (keyFlags & KeyFlags.ENCRYPT_COMMS) > 0 || (keyFlags & KeyFlags.ENCRYPT_STORAGE) > 0 )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Parse an armored pgp keyring
   * 
   * @param armoredKeys a string containing a keyring in armored format
   * @return the keys in the given string
   * @throws IOException in case of a read operation problem
   * @throws PGPException in case of problems to interpret the object
   * @throws UnsupportedEncodingException if pgp keys string can't be converted to bytes
   */
  public static PGPSecretKeyRingCollection parseSecretKeyRings( String armoredKeys )
    throws IOException,
    PGPException,
    UnsupportedEncodingException
  {
    return new PGPSecretKeyRingCollection( PGPUtil.getDecoderStream( new ByteArrayInputStream( armoredKeys.getBytes() ) ),
                                           new JcaKeyFingerprintCalculator() );
  }

  /**
   * Write the keyring as armored String.
   * 
   * @param ring a keyring
   * @return the key base64 encoded with headers and footers indicating the start and end of the key file
   * @throws IOException in case of a write operation problem
   */
  public static String toArmoredString( PGPSecretKeyRingCollection ring ) throws IOException
  {
    ByteArrayOutputStream keyOut = new ByteArrayOutputStream();
    ArmoredOutputStream armoredOut = new ArmoredOutputStream( keyOut );
    armoredOut.write( ring.getEncoded() );
    // The stream must be closed before reading the buffer, because closing writes the armor
    // footer.
    armoredOut.close();
    return new String( keyOut.toByteArray() );
  }

  /**
   * Get the expiry time of a public PGP key associated with the given userId.
   * 
   * @param armoredPublicKeyRings a String with one or more keys
   * @param userId the user id used to find the matching key
   * @return the expiry time of the PGP key or 0 if it's not contained or has no expiry date
   * @throws PGPException if the key can't be parsed
   * @throws IOException in case of a read operation problem
   */
  public static long getExpiryTime( String armoredPublicKeyRings, String userId ) throws PGPException, IOException
  {

    InputStream decoderStream = PGPUtil.getDecoderStream( new ByteArrayInputStream( armoredPublicKeyRings.getBytes() ) );
    Iterator<PGPPublicKeyRing> keyRings = new PGPPublicKeyRingCollection( decoderStream,
                                                                          new JcaKeyFingerprintCalculator() ).getKeyRings();
    while( keyRings.hasNext() )
    {
      Iterator<PGPPublicKey> keys = keyRings.next().getPublicKeys();
      while( keys.hasNext() )
      {
        PGPPublicKey publicKey = keys.next();
        Iterator<String> userIds = publicKey.getUserIDs();
        while( userIds.hasNext() )
        {
          String currentId = userIds.next();
          if( matchesUserId( userId, currentId ) )
          {
            // A value of 0 means the key never expires. Such a key is passed over, so a later
            // matching key with an expiry can still be returned.
            long validSeconds = publicKey.getValidSeconds();
            if( validSeconds != 0 )
            {
              // Milliseconds since the epoch; for example, a creation time of 1,000,000 ms plus
              // 86,400 valid seconds gives 87,400,000 ms.
              return publicKey.getCreationTime().getTime() + validSeconds * 1000;
            }
          }
        }
      }
    }
    // Returns 0 both when no user id matches and when no matching key expires.
    return 0;
  }

}
