package com.inet.mail.api;

import com.inet.annotations.InternalApi;

import java.io.Serializable;

/**
 * Result of the mail probe.
 */
@InternalApi
public class MailServerProbeResult implements Serializable
{

    /**
     * Status of the mail probe.
     *
     */
    @InternalApi
    public static enum Status
    {
        /**
         * The probe was ok and we sent a test mail.
         */
        OK,
        /**
         * Can't connect to the pop3 host.
         */
        UNKNOWN_HOST_POP3,
        /**
         * Can't connect to the smtp host.
         */
        UNKNOWN_HOST_SMTP,
        /**
         * Can't login to the pop3 host.
         */
        LOGIN_FAILURE_POP3,
        /**
         * Can't login to the smtp host.
         */
        LOGIN_FAILURE_SMTP,
        /**
         * Invalid email sender for the test.
         */
        INVALID_SENDER,
        /**
         * Internal failure.
         */
        INTERNAL_FAILURE,
        /**
         * StartTTLS is required for this server, but it is currently not set in configuration.
         */
        STARTTLS_REQUIRED,
    }

    /**
     * Null only when created with the no-argument constructor.
     */
    private Status status;

    private String message;

    /**
     * Init a MailProbeResult
     */
    public MailServerProbeResult()
    {
        // serializable
    }

    /**
     * Init a MailProbeResult
     * 
     * @param status the status
     */
    public MailServerProbeResult( Status status )
    {
        this.status = status;
    }

    /**
     * Init a MailProbeResult
     * 
     * @param status the status
     * @param message context dependent message
     */
    public MailServerProbeResult( Status status, String message )
    {
        this.status = status;
        // The message may be null.
        this.message = message;
    }

    /**
     * get the status of the mail server.
     * 
     * @return the status
     */
    public Status getStatus()
    {
        return this.status;
    }

    /**
     * get the message.
     * 
     * @return the message or null if there is no message
     */
    public String getMessage()
    {
        return this.message;
    }
}
