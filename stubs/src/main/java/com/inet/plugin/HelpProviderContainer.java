/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.plugin;

import com.inet.plugin.help.ConfigHelpProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the help of the plugins.
 */
public class HelpProviderContainer
{

    private final Map<String, ConfigHelpProvider> providers = new LinkedHashMap<>();

    /**
     * @param provider the help provider
     * @param key the help key
     */
    public void add( ConfigHelpProvider provider, String key )
    {
        providers.put( key, provider );
    }

    /**
     * @return the providers by key
     */
    public Map<String, ConfigHelpProvider> getProviders()
    {
        return providers;
    }
}
