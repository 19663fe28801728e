/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Describes a plugin to the host.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface PluginInfo
{

    /** @return the id */
    String id();

    /** @return the version */
    String version();

    /** @return the groups */
    String group() default "";

    /** @return the plugins it needs */
    String dependencies() default "";

    /** @return the plugins it uses when they are loaded */
    String optionalDependencies() default "";

    /** @return the packages it exports */
    String packages() default "";

    /** @return the libraries it holds */
    String internal() default "";

    /** @return the icon */
    String icon() default "";
}
