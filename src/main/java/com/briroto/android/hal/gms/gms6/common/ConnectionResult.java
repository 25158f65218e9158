/*
 * Adapts the Play services connection result for the gms6 path as a wrapped platform object whose
 * error code is read through a reflected getter. init() loads the class and getter and reports
 * whether it succeeded, and isSupported() reports whether the class loaded. The gms6
 * failure-listener proxy wraps each delivered result in this type.
 */
package com.briroto.android.hal.gms.gms6.common;

import java.lang.reflect.Method;

public class ConnectionResult extends com.briroto.android.hal.gms.common.ConnectionResult
{
    /**
     * Public because GooglePlayServicesClient uses it as the parameter type when it looks up
     * onConnectionFailed.
     */
    public static Class<?> _ConnectionResult = null;

    private static Method getErrorCodeMethod = null;

    private Object target = null;

    //=========================================================================
    // Constructor
    //=========================================================================
    public ConnectionResult(Object value)
    {
        target = value;
    }

    //=========================================================================
    // Static Methods
    //=========================================================================
    public static boolean isSupported()
    {
        return _ConnectionResult != null;
    }

    //=========================================================================
    // Interface Methods
    //=========================================================================
    @Override
    public int getErrorCode()
    {
        // Fallback code, returned when init() did not find the getter or the reflected call
        // throws.
        int returnVal = 8;

        try
        {
            returnVal = (Integer)getErrorCodeMethod.invoke(target, (Object[])null);
        }
        catch (Throwable e)
        {
        }

        return returnVal;
    }

    //=========================================================================
    // Init
    //=========================================================================

    public static boolean init()
    {
        boolean retVal = true;

        try
        {
            _ConnectionResult = Class.forName("com.google.android.gms.common.ConnectionResult");
            // A null parameter-type array selects the no-argument getter.
            getErrorCodeMethod = _ConnectionResult.getMethod("getErrorCode", (Class[])null);
        }
        catch (Throwable e)
        {
            retVal = false;
        }

        return retVal;
    }
}
