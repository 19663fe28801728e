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
 * Class specifies all relevant information for a certificate
 */
public class CertificateInfo
{

    @Nonnull
    private String address;

    private long expired;

    private String keyID;

    private List<LocalizedKey> localizedKeys;

    /**
     * Craete a new {@link CertificateInfo} object
     *
     * @param address the email address of the certificate mostly appears in subject
     * @param expired date on which the certificate is no longer valid
     */
    public CertificateInfo( @Nonnull String address, long expired )
    {
        // Has no key id, so it compares unequal to an otherwise identical info that has one.
        this( address, expired, null );
    }

    /**
     * Create a new {@link CertificateInfo} object
     *
     * @param address the email address of the certificate mostly appears in subject
     * @param expired date on which the certificate is no longer valid
     * @param keyID the optional key-identifier
     */
    public CertificateInfo( @Nonnull String address, long expired, String keyID )
    {
        this.address = address;
        this.expired = expired;
        this.keyID = keyID;
    }

    /**
     * the email address of the certificate mostly appears in subject
     *
     * @return the email address
     */
    @Nonnull
    public String getAddress()
    {
        return address;
    }

    /**
     * Date on which the certificate is no longer valid
     *
     * @return the expired timestamp
     */
    public long getExpired()
    {
        return expired;
    }

    /**
     * Key identifier used to identify the certificate. Key id is optional.
     *
     * @return the key id or null
     */
    public String getKeyId()
    {
        return keyID;
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal objects hash alike. The expiry is cut to
        // its low 32 bits, which only affects spread. localizedKeys take part in neither method.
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
        // Requires an exact class match, so a subclass instance never equals a CertificateInfo.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        CertificateInfo other = (CertificateInfo)obj;
        return address.equals( other.address ) && expired == other.expired && Objects.equals( keyID, other.keyID );
    }

    /**
     * Fills the localized keys and its values
     *
     * @param certificate to get the value for e.g subject or issuer
     * @param translator to localize the name of the localized keys
     */
    public void fillLocalizedKeys( @Nonnull X509Certificate certificate, @Nonnull Function<@Nonnull String, @Nonnull String> translator )
    {
        // we want an ordered list
        ArrayList<LocalizedKey> keys = new ArrayList<>();
        // helper
        BiConsumer<String, Object> addKey = (key, value) -> {
            // A certificate value that is absent is left out, not listed as empty.
            if( value != null )
            {
                keys.add( new LocalizedKey( translator.apply( key ), value.toString() ) );
            }
        };
        // add all interesting informations
        addKey.accept( "issuer", certificate.getIssuerX500Principal() );
        addKey.accept( "subject", certificate.getSubjectX500Principal() );
        addKey.accept( "serialNumber", certificate.getSerialNumber() );
        addKey.accept( "before", certificate.getNotBefore() );
        addKey.accept( "after", certificate.getNotAfter() );
        // Replaces any list from an earlier call. The order is issuer, subject, serial number,
        // not-before, not-after.
        localizedKeys = keys;
    }

    /**
     * Get the localized key list result from fillLocalizedKeys
     *
     * @return the localized keys
     */
    @Nullable
    public List<LocalizedKey> getLocalizedKeys()
    {
        // Null until fillLocalizedKeys has run.
        return localizedKeys;
    }

}
