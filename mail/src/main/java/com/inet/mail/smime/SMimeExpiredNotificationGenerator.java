/*
 * Produces S/MIME certificate expiry notifications for one address: the constructor precomputes
 * fixed schedule points around the expiration timestamp, getNextTimes tells the notification
 * system when to fire next, and createNotification builds the message with the remaining day
 * count.
 */
package com.inet.mail.smime;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.notification.TimedGenerator;
import com.inet.notification.Times;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This generator is used to generate notifications if the S/MIME certificate will expired.
 */
@JsonData
public class SMimeExpiredNotificationGenerator extends PermissionNotificationGenerator implements TimedGenerator
{

  /**
   * The generator ID.
   */
  @Nonnull
  static final GUID ID = GUID.valueOf( "e0k03pzrj8z1bfmc6vxc14jlq" );

  private String address;

  private long expired;

  /**
   * Ascending milliseconds: 14, 3, 2 and 1 days before expiry, then 30 days after; getNextTimes
   * relies on this order to pick the first future point.
   */
  private long[] times;

  SMimeExpiredNotificationGenerator( String address, long expired )
  {
    this.address = address;
    this.expired = expired;
    this.times = new long[]{
        // notices 14, 3, 2 and 1 days before expiration
        expired - 14 * 86400000L, expired - 3 * 86400000L, expired - 2 * 86400000L, expired - 1 * 86400000L,
        // a notice 30 days after expiration
        expired + 30 * 86400000L};
  }

  @Override
  public @Nonnull GUID getId()
  {
    return ID;
  }

  @Override
  public @Nonnull Notification createNotification()
  {
    // Integer division truncates toward zero; after expiry the count turns negative, e.g. 30 days
    // past gives -30, which also passes the critical check below.
    int daysToExpired = (int)((expired - System.currentTimeMillis()) / 86400000);
    Notification notification = new Notification( CertificateStore.messages.getMsg( "category.smime" ),
                                                  CertificateStore.messages.getMsg( "certificate.willexpired", address,
                                                                                    daysToExpired ) );
    notification.setTargetUrl( "configmanager/dialog/category.smime" );
    if( daysToExpired <= 3 )
      {
        notification.setCritical( true );
      }
    return notification;
  }

  @Override
  public @Nullable Times getNextTimes()
  {
    long now = System.currentTimeMillis();
    // Zero remains when every schedule point has passed, that is, more than 30 days after expiry.
    long next = 0;
    for( long time : times )
      {
        if( time > now )
          {
            next = time;
            break;
          }
      }
    return new Times( times[0], next );
  }

}
