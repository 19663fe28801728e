/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.usersandgroups.api.takeout;

import java.util.List;

/**
 * A section of a user's takeout.
 *
 * @param title the title
 * @param entries the entries
 */
public record TakeoutData( String title, List<TextTakeoutDataEntry> entries )
{
}
