package com.inet.mail.smime;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Holder of private key, simple X509 certificate and it's raw version.
 */
class CertificateBundle {

    /**
     * Fields are filled by parsing a PKCS#12 store. An instance with every field null is cached as
     * the marker for "no usable key".
     */
    String alias;

    /**
     * The email address where the certificate was issued for.
     */
    String address;

    PrivateKey privateKey;

    /**
     * The single certificate
     */
    X509Certificate certificate;

    /**
     * The certificates together with private key.
     */
    Certificate[] certificateChain;

}
