/*
 * A plain holder filled from the first alias of a PKCS12 keystore by loadKeyMaterialFromStream.
 */
package com.inet.mail.smime;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

class KeyMaterial
{
    String alias;
    String address;
    PrivateKey privateKey;
    X509Certificate certificate;
    Certificate[] certificateChain;
}
