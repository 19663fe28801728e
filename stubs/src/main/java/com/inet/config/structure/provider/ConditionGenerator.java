/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.provider;

import com.inet.config.structure.model.ConfigCondition;

/**
 * Creates conditions.
 */
public class ConditionGenerator
{

    /**
     * @return a condition that is never true
     */
    public ConfigCondition alwaysFalse()
    {
        return new ConfigCondition( "false" );
    }
}
