/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.config.structure.model;

/**
 * A condition the page evaluates, as an expression.
 *
 * @param expression the expression
 */
public record ConfigCondition( String expression )
{
}
