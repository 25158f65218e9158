/*
 * Reaches the Play services instance ID class only through reflection. init() caches the class
 * along with its getInstance(Context) and getToken(String, String) methods once. getInstance
 * stores the returned platform object in target, and getToken calls the cached method on that
 * target. Every call swallows failures and returns null, so init() must run before any of them.
 */
package com.briroto.android.hal.gms.common;

import android.content.Context;

import java.lang.reflect.Method;

public class InstanceId
{
    private static Class<?> instanceIdClass = null;

    private static Method getInstanceMethod = null;

    private static Method getTokenMethod = null;

    /**
     * Holds the platform instance ID object that getToken is invoked on.
     */
    private Object target = null;

    //=========================================================================
    // Constructor
    //=========================================================================
    protected InstanceId(Object value)
    {
        target = value;
    }

    //=========================================================================
    // Static Methods
    //=========================================================================
    public static InstanceId getInstance(Context context)
    {
        InstanceId returnObj = null;

        try
        {
            // Null is returned when init() has not found the method, because the invoke then
            // throws and is caught.
            returnObj = new InstanceId(getInstanceMethod.invoke(null, context));
        }
        catch (Throwable e)
        {
        }

        return returnObj;
    }

    //=========================================================================
    // Public Methods
    //=========================================================================
    public String getToken(String authorizedEntity, String scope)
    {
        String returnVal = null;

        try
        {
            // Any failure yields null, including a null getTokenMethod or an error from the token
            // request itself, which reflection wraps in an InvocationTargetException. Callers
            // therefore cannot tell the cause apart.
            returnVal = (String)getTokenMethod.invoke(target, authorizedEntity, scope);
        }
        catch (Throwable e)
        {
        }

        return returnVal;
    }


    //=========================================================================
    // Init
    //=========================================================================
    public static void init()
    {
        // Only complete this if it has not been done before
        if (instanceIdClass == null)
        {
            try
            {
                instanceIdClass = Class.forName("com.google.android.gms.iid.InstanceID");
                getInstanceMethod = instanceIdClass.getMethod("getInstance", Context.class);
                getTokenMethod = instanceIdClass.getMethod("getToken", String.class, String.class);
            }
            catch (Throwable e)
            {
                // Clearing the class lets a later init() call retry; the method fields may keep
                // values set before the failure.
                instanceIdClass = null;
            }
        }
    }
}
