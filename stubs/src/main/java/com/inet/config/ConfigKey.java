/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config;

/**
 * A key of the host's configuration with its default value and type.
 */
public class ConfigKey
{

    /** The host of the SMTP server */
    public static final ConfigKey MAIL_SMTPHOST       = new ConfigKey( "mail.smtphost", null, String.class );

    /** The port of the SMTP server */
    public static final ConfigKey MAIL_SMTPPORT       = new ConfigKey( "mail.smtpport", "25", Integer.class );

    /** The host of the POP3 server */
    public static final ConfigKey MAIL_POP3HOST       = new ConfigKey( "mail.pop3host", null, String.class );

    /** The port of the POP3 server */
    public static final ConfigKey MAIL_POP3PORT       = new ConfigKey( "mail.pop3port", "110", Integer.class );

    /** The id of the authentication method */
    public static final ConfigKey MAIL_AUTHENTICATION = new ConfigKey( "mail.authentication", "0", Integer.class );

    /** The user at the mail server */
    public static final ConfigKey MAIL_USER           = new ConfigKey( "mail.user", null, String.class );

    /** The name of the encryption of the SMTP connection */
    public static final ConfigKey MAIL_ENCRYPTION     = new ConfigKey( "mail.encryption", "NONE", String.class );

    /** The password at the mail server, encrypted */
    public static final ConfigKey MAIL_PASSWORD       = new ConfigKey( "mail.password", null, String.class );

    /** The sender of the host's mails */
    public static final ConfigKey MAIL_SENDER         = new ConfigKey( "mail.sender", null, String.class );

    /** True if the public domain is sent with EHLO */
    public static final ConfigKey MAIL_PUBLIC_EHLO    = new ConfigKey( "mail.publicehlo", "false", Boolean.class );

    /** The URL of the server */
    public static final ConfigKey SERVER_URL          = new ConfigKey( "serverurl", "", String.class );

    private final String          key;

    private final String          defaultValue;

    private final Class<?>        type;

    /**
     * @param key the name of the key
     * @param defaultValue the value when none is configured
     * @param type the type of the value
     */
    public ConfigKey( String key, String defaultValue, Class<?> type )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * @return the name of the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the value when none is configured
     */
    public String getDefault()
    {
        return defaultValue;
    }

    /**
     * @return the type of the value
     */
    public Class<?> getType()
    {
        return type;
    }
}
