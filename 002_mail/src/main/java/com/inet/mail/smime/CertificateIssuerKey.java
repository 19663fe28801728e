/*
 * Identifies a certificate by its serial number together with its DER-encoded issuer name. It can
 * be built from a certificate or from a CMS recipient id, so a recipient named in an encrypted
 * message matches a stored certificate. It is the key type of the private key cache in
 * SMimeCertificateStore.
 */
package com.inet.mail.smime;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.annotation.Nonnull;

import org.bouncycastle.cms.KeyTransRecipientId;

/**
 * key to identify a certificate by issuer and serial number
 */
class CertificateIssuerKey
{
    @Nonnull
    private BigInteger serialNumber;

    @Nonnull
    private byte[] issuerEncoded;

    CertificateIssuerKey( @Nonnull X509Certificate cert )
    {
        this( cert.getSerialNumber(), cert.getIssuerX500Principal().getEncoded() );
    }

    /**
     * The issuer is an X500Name here, and encoding it can throw IOException.
     */
    CertificateIssuerKey( @Nonnull KeyTransRecipientId recipientId ) throws IOException
    {
        this( recipientId.getSerialNumber(), recipientId.getIssuer().getEncoded() );
    }

    private CertificateIssuerKey( @Nonnull BigInteger serialNumber, @Nonnull byte[] issuerEncoded )
    {
        this.serialNumber = serialNumber;
        this.issuerEncoded = issuerEncoded;
    }

    @Override
    public int hashCode()
    {
        // Only the serial number feeds the hash. This stays consistent with equals, because equal
        // keys always share a serial.
        return serialNumber.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        CertificateIssuerKey other = (CertificateIssuerKey)obj;
        // Arrays.equals compares the issuer bytes by content. Plain array equals would compare
        // identity.
        return serialNumber.equals( other.serialNumber ) && Arrays.equals( issuerEncoded, other.issuerEncoded );
    }
}
