package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Reflection wrapper over the Play Services location request. Without that library, create() still
 * returns a wrapper, its setters do nothing and getRequest() returns null.
 */
public class LocationRequest
{
    /**
     * The Play Services class, used by the client layers as a parameter type. Null until init()
     * succeeds.
     */
    public static Class<?> _LocationRequest = null;

    private static Method createMethod = null;

    private static Method setPriorityMethod = null;

    private static Method setIntervalMethod = null;

    private Object target = null;

    //=========================================================================
    // Constructor
    //=========================================================================
    protected LocationRequest(Object value)
    {
        target = value;
    }

    //=========================================================================
    // Static Methods
    //=========================================================================
    public static LocationRequest create()
    {
        // Stays null until init() has succeeded.
        Object request = null;

        try
        {
            request = createMethod.invoke(null);
        }
        catch (Throwable e)
        {
        }

        // A wrapper is always returned, so chained setters need no null check, yet getRequest()
        // may still be null.
        return new LocationRequest(request);
    }

    //=========================================================================
    // Public Methods
    //=========================================================================
    public LocationRequest setPriority(int priority)
    {
        try
        {
            // With a null target or method the invoke throws and is skipped, so the chain goes on.
            setPriorityMethod.invoke(target, priority);
        }
        catch (Throwable e)
        {
        }

        return this;
    }

    /**
     * The interval is in milliseconds.
     */
    public LocationRequest setInterval(long interval)
    {
        try
        {
            setIntervalMethod.invoke(target, interval);
        }
        catch (Throwable e)
        {
        }

        return this;
    }

    /**
     * The wrapped Play Services object, or null.
     */
    public Object getRequest()
    {
        return target;
    }

    //=========================================================================
    // Init
    //=========================================================================
    public static void init()
    {
        // Only complete this if it has not been done before
        if (_LocationRequest == null)
        {
            try
            {
                // Loaded by name as in the other wrappers; a missing library leaves
                // _LocationRequest null and init() can be retried.
                Class<?> requestClass = Class.forName("com.google.android.gms.location.LocationRequest");
                createMethod = requestClass.getMethod("create");
                setPriorityMethod = requestClass.getMethod("setPriority", int.class);
                setIntervalMethod = requestClass.getMethod("setInterval", long.class);
                // Published last, so a non-null class means every lookup succeeded.
                _LocationRequest = requestClass;
            }
            catch (Throwable e)
            {
            }
        }
    }
}
