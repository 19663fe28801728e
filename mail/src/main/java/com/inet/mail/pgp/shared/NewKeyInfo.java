package com.inet.mail.pgp.shared;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * An information about key and mail addresses
 */
@JsonData
public class NewKeyInfo extends KeyInfo
{

  /**
   * The list is stored and returned as passed, without a copy, and is null for an instance created
   * by the no-arg constructor.
   */
  private List<MailAddress> mailAddresses;

  /**
   * Explicit public constructor for serialization purposes.
   */
  public NewKeyInfo()
  {
    // explicit public constructor for serialization purposes.
  }

  /**
   * Creates a info instance.
   * 
   * @param keyId as long
   * @param primaryUserId as String
   * @param fingerprint as byte array
   * @param mailAddressInfos as List&lt;MailAddress&gt;
   */
  public NewKeyInfo( long keyId, String primaryUserId, byte[] fingerprint, List<MailAddress> mailAddressInfos )
  {
    super( keyId, primaryUserId, fingerprint );
    this.mailAddresses = mailAddressInfos;
  }

  /**
   * @return the mailAddresses
   */
  public List<MailAddress> getMailAddresses()
  {
    return mailAddresses;
  }

}
