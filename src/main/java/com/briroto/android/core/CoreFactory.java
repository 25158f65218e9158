package com.briroto.android.core;

import com.briroto.android.lib.Debug;
import com.briroto.android.lib.Primitive;

/**
 * Creates the core values.
 */
public class CoreFactory
{
    /**
     * An empty value of the given type: 1 array, 2 object, 64 null.
     */
    public static GPrimitive createPrimitive(int type)
    {
        return new Primitive(type);
    }

    public static GPrimitive createPrimitive(boolean value)
    {
        return new Primitive(value);
    }

    /**
     * A string value; a null string gives the null value.
     */
    public static GPrimitive createPrimitive(String value)
    {
        return new Primitive(value);
    }

    public static GPrimitive createPrimitive(long value)
    {
        return new Primitive(value);
    }

    public static GPrimitive createPrimitive(double value)
    {
        return new Primitive(value);
    }

    /**
     * Returns the string itself.
     */
    public static String createString(String value)
    {
        return value;
    }

    public static StringBuilder createStringBuilder(int capacity)
    {
        return new StringBuilder(capacity);
    }

    /**
     * Turns the catching and reporting of crash signals on or off.
     */
    public static void enableSignalHandlers(boolean enable)
    {
        Debug.setSignalHandlersEnabled(enable);
    }
}
