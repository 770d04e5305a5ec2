/*
 * Reads a static field by name via reflection and wraps each failure in ReflectionException.
 */
package net.bradetec.util;

public class ReflectionUtil
{
    public static Object getStaticField(Class<?> clazz, String fieldName)
            throws ReflectionException
    {
        try
        {
            // Only fields declared on clazz itself are found, and accessibility is not changed, so
            // a field this class cannot reach throws IllegalAccessException.
            return clazz.getDeclaredField(fieldName).get(clazz);
        }
        catch (SecurityException e)
        {
            throw new ReflectionException(e);
        }
        catch (NoSuchFieldException e)
        {
            throw new ReflectionException(e);
        }
        catch (IllegalArgumentException e)
        {
            throw new ReflectionException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new ReflectionException(e);
        }
    }
}
