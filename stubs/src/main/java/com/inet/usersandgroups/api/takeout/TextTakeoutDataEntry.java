/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.usersandgroups.api.takeout;

/**
 * A text in a user's takeout.
 *
 * @param label the label
 * @param text the text
 */
public record TextTakeoutDataEntry( String label, String text )
{
}
