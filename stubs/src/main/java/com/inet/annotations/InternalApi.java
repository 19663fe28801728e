/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type as internal API of the host.
 */
@Retention( RetentionPolicy.CLASS )
public @interface InternalApi
{
}
