/*
 * Plain holder grouping an alias, address, private key, certificate and chain for S/MIME signing.
 */
package com.inet.mail.smime;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

class SMimeSigningInfo
{
  String alias;

  String address;

  PrivateKey privateKey;

  X509Certificate certificate;

  Certificate[] certificateChain;
}
