/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.notification;

import com.inet.id.GUID;

/**
 * Generates notifications for the users with the needed permission.
 */
public abstract class PermissionNotificationGenerator
{

    /**
     * @return the id of the generator
     */
    public abstract GUID getId();

    /**
     * @return the notification
     */
    public abstract Notification createNotification();
}
