package com.inet.mail.smime;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.annotation.Nonnull;

import org.bouncycastle.cms.KeyTransRecipientId;

/**
 * A certificate identifier built from the serial number and the encoded issuer.
 * <p>
 * Used to match the recipient of an encrypted mail with a stored private key.
 */
class IssuerSerial {

    @Nonnull
    private BigInteger serialNumber;

    @Nonnull
    private byte[] issuer;

    /**
     * Create a new {@link IssuerSerial} with values from the given public key / certificate.
     *
     * @param certificate the certificate
     */
    IssuerSerial(@Nonnull X509Certificate certificate) {
        // The issuer must be byte-identical to the recipient-id encoding for a stored key to match
        // an incoming mail.
        this(certificate.getSerialNumber(), certificate.getIssuerX500Principal().getEncoded());
    }

    /**
     * Create a new {@link IssuerSerial} with values from the {@link KeyTransRecipientId}.
     *
     * @param recipientId the recipient identifier of an encrypted mail
     * @throws IOException when encoding the issuer failed
     */
    IssuerSerial(@Nonnull KeyTransRecipientId recipientId) throws IOException {
        // Produces the issuer bytes that are compared against the certificate form when looking up
        // a private key.
        this(recipientId.getSerialNumber(), recipientId.getIssuer().getEncoded());
    }

    private IssuerSerial(@Nonnull BigInteger serialNumber, @Nonnull byte[] issuer) {
        this.serialNumber = serialNumber;
        this.issuer = issuer;
    }

    /**
     * Uses the serial only; this stays consistent with equals because equal instances always share
     * the serial.
     */
    @Override
    public int hashCode() {
        return serialNumber.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IssuerSerial other = (IssuerSerial)o;
        // Byte arrays have no value equality, so the issuer is compared element by element.
        return serialNumber.equals(other.serialNumber) && Arrays.equals(issuer, other.issuer);
    }
}
