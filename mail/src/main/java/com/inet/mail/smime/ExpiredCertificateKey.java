package com.inet.mail.smime;

import com.inet.config.structure.model.LocalizedKey;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Unique key for a certificates which has been expired.
 */
public class ExpiredCertificateKey
{

  /**
   * Must be non-null, because hashCode and equals dereference it.
   */
  @Nonnull
  private String address;

  private long expired;

  private String keyID;

  private List<LocalizedKey> localizedDetails;

  /**
   * Create a new key based on the user address and the expired time.<br>
   * Note: This will not create a unique key if the user has different certificates with the same expiration date.
   *
   * @param address a user address
   * @param expired the expiration date as timestamp
   */
  public ExpiredCertificateKey( @Nonnull String address, long expired )
  {
    // The keyID is null, so two such keys are equal when address and expiry match.
    this( address, expired, null );
  }

  /**
   * Create a new key based on the user address, the expired time and the optional keyID.
   *
   * @param address a user address
   * @param expired the expiration date as timestamp
   * @param keyID the optional keyID
   */
  public ExpiredCertificateKey( @Nonnull String address, long expired, String keyID )
  {
    this.address = address;
    this.expired = expired;
    this.keyID = keyID;
  }

  /**
   * @return the address
   */
  @Nonnull
  public String getAddress()
  {
    return address;
  }

  /**
   * @return the expired
   */
  public long getExpired()
  {
    return expired;
  }

  /**
   * @return an optional keyID
   */
  public String getKeyId()
  {
    return keyID;
  }

  @Override
  public int hashCode()
  {
    // The cast keeps only the low 32 bits of expired. This stays consistent with equals, because
    // equal keys agree on all three fields.
    return address.hashCode() + (int)expired + Objects.hashCode( keyID );
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      {
        return true;
      }
    if( obj == null )
      {
        return false;
      }
    // Exact class comparison, so an instance of a subclass never equals an instance of this class.
    if( getClass() != obj.getClass() )
      {
        return false;
      }
    ExpiredCertificateKey other = (ExpiredCertificateKey)obj;
    return address.equals( other.address ) && expired == other.expired && Objects.equals( keyID, other.keyID );
  }

  /**
   * Use the provide method to collect additional details for a certificate.
   *
   * @param cert an certificate to collect details for
   * @param localize a method to localize the key, e.g. <code>issuer</code>
   */
  public void collectDetails( @Nonnull X509Certificate cert, @Nonnull Function<String, String> localize )
  {
    List<LocalizedKey> list = new ArrayList<>();
    // Null values are skipped, so the list may hold fewer than five entries. Only the key names
    // are localized, and values use toString.
    BiConsumer<String, Object> add = ( k, v ) -> {
      if( v != null )
        {
          list.add( new LocalizedKey( localize.apply( k ), v.toString() ) );
        }
    };
    add.accept( "issuer", cert.getIssuerX500Principal() );
    add.accept( "subject", cert.getSubjectX500Principal() );
    add.accept( "serialNumber", cert.getSerialNumber() );
    add.accept( "before", cert.getNotBefore() );
    add.accept( "after", cert.getNotAfter() );
    // Each call replaces earlier details, and the field stays null until the first call.
    this.localizedDetails = list;
  }

  /**
   * @return a list of collected details, if not details where collected <code>null</code> is returned.
   */
  public @Nullable List<LocalizedKey> getLocalizedDetails()
  {
    return localizedDetails;
  }
}
