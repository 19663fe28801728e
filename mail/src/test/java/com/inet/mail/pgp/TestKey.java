package com.inet.mail.pgp;

import com.inet.mail.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * An RSA key ring made for a test: a signing master key with the user id and an encryption subkey,
 * protected by a passphrase; with helpers to encrypt to it and decrypt with it.
 */
public class TestKey
{

    private static final Provider BC = CryptoUtils.getProvider();

    public final PGPSecretKeyRing ring;

    public final String           secret;

    public final String           pub;

    public final String           passphrase;

    private static final Map<String, TestKey> KEYS = new HashMap<>();

    /**
     * A key of the user "Name &lt;name@example.org&gt;" with the passphrase "name pass", valid for a
     * day, made once per run.
     *
     * @param name the lowercase name
     * @return the key
     * @throws Exception if the key can't be made
     */
    public static synchronized TestKey of( String name ) throws Exception
    {
        TestKey key = KEYS.get( name );
        if( key == null )
        {
            String userId = Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 ) + " <" + name + "@example.org>";
            KEYS.put( name, key = new TestKey( userId, name + " pass", 86400 ) );
        }
        return key;
    }

    /**
     * @param userId the user id, e.g. "Bob &lt;bob@example.org&gt;"
     * @param passphrase the passphrase
     * @param validSeconds the validity of the master key, 0 for no expiry
     * @throws Exception if the key can't be made
     */
    public TestKey( String userId, String passphrase, long validSeconds ) throws Exception
    {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance( "RSA", BC );
        rsa.initialize( 2048 );
        Date now = new Date();
        PGPSignatureSubpacketGenerator master = new PGPSignatureSubpacketGenerator();
        master.setKeyFlags( false, KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER );
        if( validSeconds > 0 )
        {
            master.setKeyExpirationTime( false, validSeconds );
        }
        PGPSignatureSubpacketGenerator sub = new PGPSignatureSubpacketGenerator();
        sub.setKeyFlags( false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE );
        PGPDigestCalculator sha1 = new JcaPGPDigestCalculatorProviderBuilder().setProvider( BC ).build().get( HashAlgorithmTags.SHA1 );
        PGPKeyRingGenerator generator = new PGPKeyRingGenerator( PGPSignature.POSITIVE_CERTIFICATION,
                                                                 new JcaPGPKeyPair( PublicKeyAlgorithmTags.RSA_GENERAL, rsa.generateKeyPair(), now ),
                                                                 userId, sha1, master.generate(), null,
                                                                 new JcaPGPContentSignerBuilder( PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256 ).setProvider( BC ),
                                                                 new JcePBESecretKeyEncryptorBuilder( PGPEncryptedData.AES_256, sha1 ).setProvider( BC ).build( passphrase.toCharArray() ) );
        generator.addSubKey( new JcaPGPKeyPair( PublicKeyAlgorithmTags.RSA_GENERAL, rsa.generateKeyPair(), now ), sub.generate(), null );
        this.ring = generator.generateSecretKeyRing();
        this.secret = armor( ring.getEncoded() );
        this.pub = armor( generator.generatePublicKeyRing().getEncoded() );
        this.passphrase = passphrase;
    }

    /**
     * @param data the data
     * @return the data in ASCII armor
     * @throws Exception if writing fails
     */
    public static String armor( byte[] data ) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ArmoredOutputStream out = new ArmoredOutputStream( bytes ) )
        {
            out.write( data );
        }
        return bytes.toString( StandardCharsets.US_ASCII );
    }

    /**
     * @return the public encryption subkey
     */
    public PGPPublicKey encryptionKey()
    {
        Iterator<PGPPublicKey> keys = ring.getPublicKeys();
        keys.next();
        return keys.next();
    }

    /**
     * Encrypt data to this key as an armored PGP message.
     *
     * @param data the clear data
     * @return the armored message
     * @throws Exception if encrypting fails
     */
    public String encrypt( byte[] data ) throws Exception
    {
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator( new JcePGPDataEncryptorBuilder( PGPEncryptedData.AES_128 ).setWithIntegrityPacket( true ).setProvider( BC ) );
        generator.addMethod( new JcePublicKeyKeyEncryptionMethodGenerator( encryptionKey() ).setProvider( BC ) );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ArmoredOutputStream armored = new ArmoredOutputStream( bytes );
                        OutputStream encrypted = generator.open( armored, new byte[4096] );
                        OutputStream literal = new PGPLiteralDataGenerator().open( encrypted, PGPLiteralData.BINARY, "", data.length, new Date() ) )
        {
            literal.write( data );
        }
        return bytes.toString( StandardCharsets.US_ASCII );
    }

    /**
     * Decrypt a PGP message with this key.
     *
     * @param in the message, armored or binary
     * @return the clear data
     * @throws Exception if the message is not for this key
     */
    public byte[] decrypt( InputStream in ) throws Exception
    {
        for( PGPEncryptedData data : (PGPEncryptedDataList)new JcaPGPObjectFactory( PGPUtil.getDecoderStream( in ) ).nextObject() )
        {
            PGPPublicKeyEncryptedData encrypted = (PGPPublicKeyEncryptedData)data;
            PGPSecretKey key = ring.getSecretKey( encrypted.getKeyID() );
            if( key != null )
            {
                JcePBESecretKeyDecryptorBuilder decryptor = new JcePBESecretKeyDecryptorBuilder( new JcaPGPDigestCalculatorProviderBuilder().setProvider( BC ).build() ).setProvider( BC );
                InputStream clear = encrypted.getDataStream( new JcePublicKeyDataDecryptorFactoryBuilder().setProvider( BC ).build( key.extractPrivateKey( decryptor.build( passphrase.toCharArray() ) ) ) );
                Object object = new JcaPGPObjectFactory( clear ).nextObject();
                if( object instanceof PGPCompressedData )
                {
                    object = new JcaPGPObjectFactory( ( (PGPCompressedData)object ).getDataStream() ).nextObject();
                }
                return ( (PGPLiteralData)object ).getInputStream().readAllBytes();
            }
        }
        throw new IllegalArgumentException( "not encrypted for this key" );
    }
}
