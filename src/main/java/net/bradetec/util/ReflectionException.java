/*
 * Checked wrapper for reflection failures with a fixed message, keeping the cause.
 */
package net.bradetec.util;

public class ReflectionException extends Exception
{
    public ReflectionException(Throwable ex)
    {
        super("Reflection error.", ex);
    }
}
