package com.briroto.android.hal.gms.location;

import android.content.Intent;

import java.lang.reflect.Method;

/**
 * Reflection wrapper over a Play Services activity recognition result. Without that library no
 * intent has a result.
 */
public class ActivityRecognitionResult
{
    /**
     * Non-null only after init() found every method below, so it doubles as the done flag.
     */
    private static Class<?> resultClass = null;

    private static Method hasResultMethod = null;

    private static Method extractResultMethod = null;

    private static Method getMostProbableActivityMethod = null;

    /**
     * extractResult only wraps non-null results, so this is a Play Services result object there.
     */
    private Object target = null;

    //=========================================================================
    // Constructor
    //=========================================================================
    protected ActivityRecognitionResult(Object value)
    {
        target = value;
    }

    //=========================================================================
    // Static Methods
    //=========================================================================
    public static boolean hasResult(Intent intent)
    {
        boolean returnVal = false;

        try
        {
            // Before init() succeeds the method is null; the NullPointerException is caught and
            // the answer stays false.
            returnVal = (Boolean)hasResultMethod.invoke(null, intent);
        }
        catch (Throwable e)
        {
        }

        return returnVal;
    }

    /**
     * Returns null when the intent holds no result or it cannot be read.
     */
    public static ActivityRecognitionResult extractResult(Intent intent)
    {
        ActivityRecognitionResult returnObj = null;

        try
        {
            // A static method, hence the null receiver.
            Object result = extractResultMethod.invoke(null, intent);
            if (result != null)
            {
                returnObj = new ActivityRecognitionResult(result);
            }
        }
        catch (Throwable e)
        {
        }

        return returnObj;
    }

    //=========================================================================
    // Public Methods
    //=========================================================================
    /**
     * Returns null when it cannot be read.
     */
    public DetectedActivity getMostProbableActivity()
    {
        DetectedActivity returnObj = null;

        try
        {
            // Invoked on the wrapped object, which must be a Play Services
            // ActivityRecognitionResult.
            Object activity = getMostProbableActivityMethod.invoke(target);
            if (activity != null)
            {
                returnObj = new DetectedActivity(activity);
            }
        }
        catch (Throwable e)
        {
        }

        return returnObj;
    }

    //=========================================================================
    // Init
    //=========================================================================
    public static void init()
    {
        // Only complete this if it has not been done before
        if (resultClass == null)
        {
            // init() must run before the other methods; until it succeeds each returns its
            // fallback value.
            try
            {
                // Looked up by name so the SDK runs without Play Services; a missing class leaves
                // every field null.
                Class<?> recognitionClass = Class.forName("com.google.android.gms.location.ActivityRecognitionResult");
                hasResultMethod = recognitionClass.getMethod("hasResult", Intent.class);
                extractResultMethod = recognitionClass.getMethod("extractResult", Intent.class);
                getMostProbableActivityMethod = recognitionClass.getMethod("getMostProbableActivity");
                // Set last, so a failed lookup is retried on the next init().
                resultClass = recognitionClass;
            }
            catch (Throwable e)
            {
            }
        }
    }
}
