/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.lib.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts values of the configuration, such as passwords, with AES-GCM and a key derived with
 * PBKDF2; the result is Base64 text.
 */
public class Encryption
{

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Derive an AES key.
     *
     * @param password the password
     * @param salt the salt
     * @return the key
     * @throws GeneralSecurityException if the JDK lacks the algorithm
     */
    public static SecretKeySpec deriveKey( char[] password, byte[] salt ) throws GeneralSecurityException
    {
        byte[] key = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" ).generateSecret( new PBEKeySpec( password, salt, 10000, 256 ) ).getEncoded();
        return new SecretKeySpec( key, "AES" );
    }

    /**
     * Encrypt bytes with a 12 byte random IV in front.
     *
     * @param key the key
     * @param data the plain bytes
     * @return the encrypted bytes
     * @throws GeneralSecurityException if encrypting fails
     */
    public static byte[] encrypt( SecretKeySpec key, byte[] data ) throws GeneralSecurityException
    {
        byte[] iv = new byte[12];
        RANDOM.nextBytes( iv );
        Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
        cipher.init( Cipher.ENCRYPT_MODE, key, new GCMParameterSpec( 128, iv ) );
        return ByteBuffer.allocate( 12 + cipher.getOutputSize( data.length ) ).put( iv ).put( cipher.doFinal( data ) ).array();
    }

    /**
     * Decrypt bytes of {@link #encrypt(SecretKeySpec, byte[])}.
     *
     * @param key the key
     * @param data the encrypted bytes
     * @return the plain bytes
     * @throws GeneralSecurityException if the bytes were not encrypted with this key
     */
    public static byte[] decrypt( SecretKeySpec key, byte[] data ) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
        cipher.init( Cipher.DECRYPT_MODE, key, new GCMParameterSpec( 128, data, 0, 12 ) );
        return cipher.doFinal( data, 12, data.length - 12 );
    }

    private static SecretKeySpec hostKey() throws GeneralSecurityException
    {
        return deriveKey( "host configuration".toCharArray(), "host".getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @param text the plain text
     * @return the encrypted text
     */
    public static String encrypt( String text )
    {
        try
        {
            return Base64.getEncoder().encodeToString( encrypt( hostKey(), text.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * @param text a text of {@link #encrypt(String)}
     * @return the plain text
     * @throws IllegalArgumentException if the text was not encrypted here
     */
    public static String decrypt( String text ) throws IllegalArgumentException
    {
        try
        {
            return new String( decrypt( hostKey(), Base64.getDecoder().decode( text ) ), StandardCharsets.UTF_8 );
        }
        catch( GeneralSecurityException e )
        {
            throw new IllegalArgumentException( e );
        }
    }
}
