package com.inet.mail.pgp.shared;

import com.inet.annotations.JsonData;

/**
 * An mail address status.
 */
@JsonData
public class MailAddress
{

  private String address;

  /**
   * Stays false for an instance created by the no-arg constructor.
   */
  private boolean alreadyExisting;

  /**
   * Explicit public constructor for serialization purposes.
   */
  public MailAddress()
  {
    // explicit public constructor for serialization purposes.
  }

  /**
   * @param address the mail address
   * @param alreadyExists true if the address already exists
   */
  public MailAddress( String address, boolean alreadyExists )
  {
    // The address is stored as given, with no null or format check.
    this.address = address;
    this.alreadyExisting = alreadyExists;
  }

  /**
   * Get the mail address relating to this status.
   *
   * @return the address
   */
  public String getAddress()
  {
    return address;
  }

  /**
   * Check if the given mail address is already existing.
   *
   * @return true, if exists already
   */
  public boolean isAlreadyExisting()
  {
    return alreadyExisting;
  }

}
