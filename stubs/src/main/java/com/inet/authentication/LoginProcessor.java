/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.authentication;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The host's login handling; only its logger is used.
 */
public class LoginProcessor
{

    /**
     * The logger of logins
     */
    public static final Logger LOGGER = LogManager.getLogger( "Login" );
}
