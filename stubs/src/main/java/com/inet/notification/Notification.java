/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.notification;

/**
 * A notification for the users.
 */
public class Notification
{

    private final String title;

    private final String message;

    private String       targetUrl;

    private boolean      critical;

    /**
     * @param title the title
     * @param message the text
     */
    public Notification( String title, String message )
    {
        this.title = title;
        this.message = message;
    }

    /**
     * @param targetUrl the page the notification leads to
     */
    public void setTargetUrl( String targetUrl )
    {
        this.targetUrl = targetUrl;
    }

    /**
     * @param critical true if it is critical
     */
    public void setCritical( boolean critical )
    {
        this.critical = critical;
    }

    /** @return the title */
    public String getTitle()
    {
        return title;
    }

    /** @return the text */
    public String getMessage()
    {
        return message;
    }

    /** @return the page the notification leads to */
    public String getTargetUrl()
    {
        return targetUrl;
    }

    /** @return true if it is critical */
    public boolean isCritical()
    {
        return critical;
    }
}
