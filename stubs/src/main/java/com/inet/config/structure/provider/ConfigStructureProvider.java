/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.provider;

/**
 * Adds categories and properties to the host's configuration.
 */
public interface ConfigStructureProvider
{
}
