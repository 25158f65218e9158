package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Reflection wrapper over a Play Services detected activity.
 */
public class DetectedActivity
{
    /**
     * Non-null only once every lookup in init() has succeeded.
     */
    private static Class<?> activityClass = null;

    private static Method getTypeMethod = null;

    private static Method getConfidenceMethod = null;

    private Object target = null;

    //=========================================================================
    // Constructor
    //=========================================================================
    public DetectedActivity(Object value)
    {
        // The methods are invoked on value directly, so it must be a Play Services
        // DetectedActivity.
        target = value;
    }

    //=========================================================================
    // Public Methods
    //=========================================================================
    /**
     * The Play Services activity type; 4 (unknown) if it cannot be read.
     */
    public int getType()
    {
        int returnVal = 4;

        try
        {
            // Unboxes the reflected Integer; without init() the invoke throws and the fallback
            // stays.
            returnVal = (Integer)getTypeMethod.invoke(target);
        }
        catch (Throwable e)
        {
        }

        return returnVal;
    }

    /**
     * 0 if it cannot be read.
     */
    public int getConfidence()
    {
        int returnVal = 0;

        try
        {
            // Same fallback rule as getType, with 0 in place of 4.
            returnVal = (Integer)getConfidenceMethod.invoke(target);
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
        if (activityClass == null)
        {
            try
            {
                // Looked up by name so the class loads without Play Services; getType and
                // getConfidence read nothing until this succeeds.
                Class<?> detectedClass = Class.forName("com.google.android.gms.location.DetectedActivity");
                getTypeMethod = detectedClass.getMethod("getType");
                getConfidenceMethod = detectedClass.getMethod("getConfidence");
                // Set last, so a failed lookup is retried on the next init().
                activityClass = detectedClass;
            }
            catch (Throwable e)
            {
            }
        }
    }
}
