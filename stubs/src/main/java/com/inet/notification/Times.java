/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.notification;

/**
 * The times of a timed generator.
 *
 * @param first the time of the first notification
 * @param next the time of the next notification, 0 if none is due
 */
public record Times( long first, long next )
{
}
