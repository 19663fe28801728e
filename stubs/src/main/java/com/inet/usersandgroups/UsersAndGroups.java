/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.usersandgroups;

/**
 * The fields of user accounts.
 */
public class UsersAndGroups
{

    /** The field with the email addresses of a user, separated by ; or , */
    public static final String FIELD_EMAIL = "email";
}
