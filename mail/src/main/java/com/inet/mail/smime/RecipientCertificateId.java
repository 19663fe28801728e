/*
 * Builds a value key from a certificate's serial number and encoded issuer name, so an
 * X509Certificate and a Bouncy Castle KeyTransRecipientId that name the same certificate compare
 * equal and can be matched through a hash set or map.
 */
package com.inet.mail.smime;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.annotation.Nonnull;

import org.bouncycastle.cms.KeyTransRecipientId;

/**
 * Identifies a recipient certificate by its serial number and its encoded issuer.
 */
class RecipientCertificateId
{

  @Nonnull
  private BigInteger serialNumber;

  private byte @Nonnull [] issuer;

  RecipientCertificateId( @Nonnull X509Certificate cert )
  {
    this( cert.getSerialNumber(), cert.getIssuerX500Principal().getEncoded() );
  }

  RecipientCertificateId( @Nonnull KeyTransRecipientId id ) throws IOException
  {
    this( id.getSerialNumber(), id.getIssuer().getEncoded() );
  }

  private RecipientCertificateId( @Nonnull BigInteger serialNumber, byte @Nonnull [] issuer )
  {
    this.serialNumber = serialNumber;
    this.issuer = issuer;
  }

  @Override
  public int hashCode()
  {
    // Hashes only the serial number, while equals also compares the issuer bytes, so certificates
    // with the same serial from different issuers share a bucket but stay unequal.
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
    RecipientCertificateId other = (RecipientCertificateId)obj;
    return serialNumber.equals( other.serialNumber ) && Arrays.equals( issuer, other.issuer );
  }
}
