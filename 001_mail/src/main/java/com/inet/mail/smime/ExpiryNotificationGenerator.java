/*
 * Warns through the notification system that the S/MIME certificate of one address is about to
 * expire, firing at fixed offsets around its expiry time. The constructor computes all trigger
 * times once. getNextTimes tells the scheduler the first trigger and the next one still ahead.
 * createNotification builds the message with the whole days left and marks it critical near the
 * end.
 */
package com.inet.mail.smime;

import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.PermissionNotificationGenerator;
import com.inet.notification.TimedGenerator;
import com.inet.notification.Times;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Notification generator for the expiry date of the earliest time expiring S/MIME key.
 */
public class ExpiryNotificationGenerator extends PermissionNotificationGenerator implements TimedGenerator {

    @Nonnull
    final static GUID generatorId  = GUID.valueOf( "e0k03pzrj8z1bfmc6vxc14jlq" );

    private String    address;

    private long      expired;

    private long[]    notifyTimes;

    ExpiryNotificationGenerator( String address, long expired ) {
        this.address = address;
        this.expired = expired;
        // Millisecond offsets of 14, 3, 2 and 1 days before expiry and 30 days after it; the
        // ascending order matters because getNextTimes takes the first entry later than now.
        this.notifyTimes = new long[]{ expired - 14 * 24 * 3600_000L, expired - 3 * 24 * 3600_000L, expired - 48 * 3600_000L,
                                       expired - 24 * 3600_000L, expired + 30 * 24 * 3600_000L };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public GUID getId() {
        return generatorId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Notification createNotification() {
        // Integer division truncates toward zero, so 2.9 days left gives 2; after expiry the value
        // is zero or negative, which also counts as critical.
        int days = ( int )( ( expired - System.currentTimeMillis() ) / ( 24 * 3600_000L ) );
        Notification notification = new Notification( SmimeCertificates.MSG.getMsg( "category.smime" ),
                                                      SmimeCertificates.MSG.getMsg( "certificate.willexpired", address, days ) );
        notification.setTargetUrl( "configmanager/dialog/category.smime" );
        if( days <= 3 ) {
            notification.setCritical( true );
        }
        return notification;
    }

    @Override
    @Nullable
    public Times getNextTimes() {
        long now = System.currentTimeMillis();
        // Stays 0 when every trigger time has already passed.
        long next = 0;
        for( long l : notifyTimes ) {
            if( l > now ) {
                next = l;
                break;
            }
        }
        return new Times( notifyTimes[0], next );
    }
}
