package com.inet.mail.pgp.shared;

import com.inet.annotations.JsonData;

/**
 * This class holds special info for key which can be selected for encryption.
 */
@JsonData
public class KeyInfo
{

  private long keyId;

  private String primaryUserId;

  /**
   * The array is stored and returned as passed, without a copy, so the caller and every
   * getFingerprint caller share one instance.
   */
  private byte[] fingerprint;

  /**
   * This and the two fields below are not set by either constructor, so they stay 0 until their
   * setters are called.
   */
  private long changeTimestamp;

  private long useTimestamp;

  private int useCounter;

  /**
   * Explicit public constructor for serialization purposes.
   */
  public KeyInfo()
  {
    // explicit public constructor for serialization purposes.
  }

  /**
   * Creates a new info instance.
   *
   * @param keyId the key id
   * @param primaryUserId the primary user id
   * @param fingerprint the key fingerprint
   */
  public KeyInfo( long keyId, String primaryUserId, byte[] fingerprint )
  {
    this.keyId = keyId;
    this.primaryUserId = primaryUserId;
    this.fingerprint = fingerprint;
  }

  /**
   * @return the primaryUserId
   */
  public String getPrimaryUserId()
  {
    return primaryUserId;
  }

  /**
   * @return the fingerprint
   */
  public byte[] getFingerprint()
  {
    return fingerprint;
  }

  /**
   * @return the keyId
   */
  public long getKeyId()
  {
    return keyId;
  }

  /**
   * @return the changeTimestamp
   */
  public long getChangeTimestamp()
  {
    return changeTimestamp;
  }

  /**
   * @param changeTimestamp set the changeTimestamp.
   */
  public void setChangeTimestamp( long changeTimestamp )
  {
    this.changeTimestamp = changeTimestamp;
  }

  /**
   * @return the useTimestamp
   */
  public long getUseTimestamp()
  {
    return useTimestamp;
  }

  /**
   * @param useTimestamp set the useTimestamp.
   */
  public void setUseTimestamp( long useTimestamp )
  {
    this.useTimestamp = useTimestamp;
  }

  /**
   * @return the useCounter
   */
  public int getUseCounter()
  {
    return useCounter;
  }

  /**
   * @param useCounter set the useCounter.
   */
  public void setUseCounter( int useCounter )
  {
    this.useCounter = useCounter;
  }

  /**
   * Returns the primary user id as given, so this is null whenever that id is null.
   */
  @Override
  public String toString()
  {
    return primaryUserId;
  }
}
