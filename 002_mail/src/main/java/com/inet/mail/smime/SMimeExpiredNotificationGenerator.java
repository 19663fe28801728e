/*
 * Produces the notification for the stored S/MIME certificate that updateExpiryNotification picked
 * as expiring first. The constructor precomputes five trigger times around the expiry timestamp.
 * getNextTimes hands the scheduler the first of them and the next pending one. createNotification
 * states the whole days left and marks the notification critical at three or fewer.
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
 * Generates an expiring S/Mime certificates notification.
 *
 */
@JsonData
public class SMimeExpiredNotificationGenerator extends PermissionNotificationGenerator implements TimedGenerator
{
    /**
     * Id of the notification
     */
    @Nonnull
    final static GUID ID = GUID.valueOf( "e0k03pzrj8z1bfmc6vxc14jlq" );

    private String address;

    private long expired;

    /**
     * The times are in ascending order, and getNextTimes relies on that when it takes the first
     * future entry. The last offset needs a long literal because 30 days, 2,592,000,000 ms,
     * exceeds the int range. Fourteen days, 1,209,600,000 ms, still fits.
     */
    private long[] times;

    /**
     * Create a notification generator
     *
     * @param address e-mail address of the certificate
     * @param expired expiring timestamp
     */
    SMimeExpiredNotificationGenerator( String address, long expired )
    {
        this.address = address;
        this.expired = expired;
        // remember any schedule notification times
        times = new long[5];
        // 2 weeks before
        times[0] = expired - 14 * 24 * 60 * 60 * 1000;
        // 3 days before
        times[1] = expired - 3 * 24 * 60 * 60 * 1000;
        // 2 days before
        times[2] = expired - 2 * 24 * 60 * 60 * 1000;
        // 1 days before
        times[3] = expired - 1 * 24 * 60 * 60 * 1000;
        // 1 month later
        times[4] = expired + 1 * 30 * 24 * 60 * 60 * 1000L;
    }

    @Override
    @Nonnull
    public GUID getId()
    {
        return ID;
    }

    @Override
    @Nonnull
    public Notification createNotification()
    {
        // Integer division truncates toward zero, so 2.9 days left gives 2. After expiry the value
        // turns negative, for example -30 a month later.
        int days = (int)( ( expired - System.currentTimeMillis() ) / ( 24 * 60 * 60 * 1000 ) );
        Notification notification = new Notification( SMimeCertificateStore.MSG.getMsg( "category.smime" ),
                                                      SMimeCertificateStore.MSG.getMsg( "certificate.willexpired", address, days ) );
        notification.setTargetUrl( "configmanager/dialog/category.smime" );
        // Negative values after expiry also take this branch, so an expired certificate is always
        // critical.
        if( days <= 3 )
        {
            notification.setCritical( true );
        }
        return notification;
    }

    @Override
    @Nullable
    public Times getNextTimes()
    {
        long now = System.currentTimeMillis();
        // next stays 0 once every scheduled time, including the one a month after expiry, has
        // passed.
        long next = 0;
        for( long time : times )
        {
            if( time > now )
            {
                next = time;
                break;
            }
        }
        // The start is always the first trigger, two weeks before expiry.
        return new Times( times[0], next );
    }

}
