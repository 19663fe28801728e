/*
 * Stand-in for the server host that loads the plugin; it is not the host itself.
 */
package com.inet.error;

/**
 * Helpers for exceptions.
 */
public class ErrorCode
{

    /**
     * Throw the given throwable without declaring it, also a checked one.
     *
     * @param th the throwable to throw
     * @return never returns, declared so that callers can write <code>throw ErrorCode.throwAny( e )</code>
     */
    public static RuntimeException throwAny( Throwable th )
    {
        ErrorCode.<RuntimeException> sneakyThrow( th );
        return null;
    }

    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> void sneakyThrow( Throwable th ) throws T
    {
        throw (T)th;
    }
}
