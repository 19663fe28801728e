package com.inet.mail.smime;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Identifies a stored certificate by its email address and expiry date.
 */
public class CertificateKey {

    @Nonnull
    private String address;

    private long expired;

    private String keyID;

    /**
     * Creates a key without a keyID; it is never equal to a key with the same address and expiry
     * that has a keyID.
     */
    public CertificateKey(@Nonnull String address, long expired) {
        this(address, expired, null);
    }

    public CertificateKey(@Nonnull String address, long expired, String keyID) {
        this.address = address;
        this.expired = expired;
        this.keyID = keyID;
    }

    /**
     * User email address where the certificate was issued for.
     *
     * @return user email address
     */
    @Nonnull
    public String getAddress() {
        return address;
    }

    /**
     * The expired date.
     *
     * @return the expired date
     */
    public long getExpired() {
        return expired;
    }

    /**
     * KeyID of the public certificate.
     *
     * @return the keyID or null
     */
    public String getKeyID() {
        return keyID;
    }

    @Override
    public int hashCode() {
        // Consistent with equals because it combines the same three fields; the cast keeps only
        // the low 32 bits of the expiry millis.
        return address.hashCode() + (int)expired + Objects.hashCode(keyID);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        CertificateKey other = (CertificateKey)o;
        // All three fields must match, and keyID may be null on both sides.
        return address.equals(other.address) && expired == other.expired && Objects.equals(keyID, other.keyID);
    }
}
