/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.plugin;

/**
 * A plugin that the host loads.
 */
public interface ServerPlugin
{

    /**
     * @param hpc the container to add the plugin's help to
     */
    void registerHelp( HelpProviderContainer hpc );

    /**
     * @param spm the manager to register the plugin's extensions with
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Called after every plugin has registered its extensions.
     *
     * @param context the manager
     */
    void init( ServerPluginManager context );

    /**
     * Called when the host resets.
     */
    void reset();

    /**
     * Called when the host restarts.
     */
    void restart();
}
