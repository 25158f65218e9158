/*
 * Reaches the Play services cloud messaging class only through reflection. init() finds the class,
 * its static getInstance(Context) method and the INSTANCE_ID_SCOPE constant once and caches them.
 * getInstance and INSTANCE_ID_SCOPE() then read those cached values, so both depend on init()
 * having run first.
 */
package com.briroto.android.hal.gms.common;

import android.content.Context;

import java.lang.reflect.Method;

public class GoogleCloudMessaging
{
    private static Class<?> gcmClass = null;

    private static Method getInstanceMethod = null;

    private static String instanceIdScope;

    private Object target = null;

    //=========================================================================
    // Constructor
    //=========================================================================
    protected GoogleCloudMessaging(Object value)
    {
        target = value;
    }

    //=========================================================================
    // Static Methods
    //=========================================================================
    public static GoogleCloudMessaging getInstance(Context context)
    {
        GoogleCloudMessaging returnObj = null;

        try
        {
            // If init() has not run or its lookup failed, getInstanceMethod is null and the
            // exception is swallowed, so this returns null instead of a wrapper.
            returnObj = new GoogleCloudMessaging(getInstanceMethod.invoke(null, context));
        }
        catch (Throwable e)
        {
        }

        return returnObj;
    }

    public static String INSTANCE_ID_SCOPE()
    {
        // Returns null until init() has read the constant.
        return instanceIdScope;
    }

    //=========================================================================
    // Init
    //=========================================================================
    public static void init()
    {
        // Only complete this if it has not been done before
        if (gcmClass == null)
        {
            try
            {
                gcmClass = Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
                getInstanceMethod = gcmClass.getMethod("getInstance", Context.class);
                instanceIdScope = (String)gcmClass.getField("INSTANCE_ID_SCOPE").get(null);
            }
            catch (Throwable e)
            {
                // Clearing the class lets a later init() call retry the lookups; getInstanceMethod
                // may still hold a value set earlier in this attempt.
                gcmClass = null;
            }
        }
    }
}
