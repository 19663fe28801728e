/*
 * A minimal BaseEmail for the tests: each getter hands back its field as is, with a fixed subject
 * and HTML text and recipients parsed from the constructor string. Cc, bcc, headers and files stay
 * null unless a test sets these package-visible fields.
 */
package com.inet.mail.api;

import com.inet.logging.Logger;

import jakarta.mail.internet.InternetAddress;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * A mail of the host, as the host's own mails are: a small {@link BaseEmail}.
 */
class TestMail extends BaseEmail
{

    /**
     * Subject and text hold characters outside ASCII.
     */
    String             subject = "Grüße";

    String             text    = "<p>Grüße €</p>";

    InternetAddress[]  to, cc, bcc;

    Properties         headers;

    MailDataSource[]   files;

    TestMail( String to ) throws Exception
    {
        this.to = InternetAddress.parse( to );
    }

    @Override
    protected String getSubject()
    {
        return subject;
    }

    @Override
    protected InternetAddress[] getTo()
    {
        return to;
    }

    @Override
    protected InternetAddress[] getCc()
    {
        return cc;
    }

    @Override
    protected InternetAddress[] getBcc()
    {
        return bcc;
    }

    @Override
    protected Properties getHeaders()
    {
        return headers;
    }

    @Override
    protected String getMessage()
    {
        return text;
    }

    @Override
    protected MailDataSource[] getFiles()
    {
        return files;
    }

    @Override
    protected @Nonnull Logger getLogger()
    {
        // LOGGER is not declared here and comes from a supertype.
        return LOGGER;
    }
}
