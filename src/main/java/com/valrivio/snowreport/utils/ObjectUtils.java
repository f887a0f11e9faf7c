package com.valrivio.snowreport.utils;

/**
 * Type checks for callbacks that a caller must implement.
 */
public final class ObjectUtils
{
    private ObjectUtils()
    {
        // do nothing
    }

    /**
     * Returns obj cast to type.
     *
     * @throws RuntimeException when obj is null or not an instance of type
     */
    public static <T> T asRequiredType(Object obj, Class<T> type)
    {
        assertRequiredType(obj, type);
        return type.cast(obj);
    }

    /**
     * Fails fast when a caller, such as the activity or fragment showing a dialog, does not
     * implement the interface the callee relies on.
     *
     * @throws RuntimeException when obj is null or not an instance of type
     */
    public static void assertRequiredType(Object obj, Class<?> type)
    {
        if (!type.isInstance(obj))
        {
            throw new RuntimeException("The object " + obj + " must implement the "
                    + type.getCanonicalName() + " interface.");
        }
    }
}
