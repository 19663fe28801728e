/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.plugin;

/**
 * A piece of work.
 */
public interface Executable
{

    /**
     * Do the work.
     */
    void execute();
}
