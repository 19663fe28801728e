/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.notification;

/**
 * A generator whose notifications are due at given times.
 */
public interface TimedGenerator
{

    /**
     * @return the times, or null if none are due
     */
    Times getNextTimes();
}
