/*
 * Puts every Play services feature behind one reflective init() and sends client creation to one
 * of two wrapper families. init() loads the library's utility class once and sets up the shared
 * wrappers: activities, location requests, geofences, instance ID and cloud messaging. It then
 * tries the gms7 client wrappers and falls back to gms6 only if they fail. The useGms7 and useGms6
 * flags it sets decide every later support check and factory method, which give false or null when
 * neither family loaded. isGooglePlayServicesAvailable and isVersionSupported instead query the
 * library and installed package directly.
 */
package com.briroto.android.hal.gms.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.briroto.android.hal.gms.gms7.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms7.location.LocationClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GooglePlayServicesUtil
{
    private static Class<?> playServicesUtilClass = null;

    private static Method isAvailableMethod = null;

    /**
     * Read from the library's own constant in init(). It stays 0 if that lookup fails, which makes
     * isVersionSupported false for any positive versionCode.
     */
    public static int GOOGLE_PLAY_SERVICES_VERSION_CODE = 0;

    /**
     * Set by init(), which assigns useGms6 only when useGms7 came back false, so at most one of
     * the two flags is true.
     */
    private static boolean useGms7 = false;

    private static boolean useGms6 = false;

    //=========================================================================
    // Public Methods
    //=========================================================================
    public static boolean isSupported(Context context)
    {
        // Zero is the reflected check's success code. Before init() the availability method
        // returns 1, so this is false.
        boolean supported = (isGooglePlayServicesAvailable(context) == 0);

        return supported;
    }

    public static boolean isActivityRecognitionSupported(Context context)
    {
        boolean supported = false;

        // Prefers the gms7 wrapper; with neither flag set, the feature is reported as unsupported.
        if (useGms7)
        {
            supported = ActivityRecognitionClient.isSupported(context);
        }
        else if (useGms6)
        {
            supported = com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient.isSupported(context);
        }

        return supported;
    }

    public static boolean isGeofencingSupported(Context context)
    {
        boolean supported = false;

        if (useGms7)
        {
            supported = LocationClient.isGeofencingSupported(context);
        }
        else if (useGms6)
        {
            supported = com.briroto.android.hal.gms.gms6.location.LocationClient.isGeofencingSupported(context);
        }

        return supported;
    }

    public static boolean isLocationSupported(Context context)
    {
        boolean supported = false;

        // Same gms7-then-gms6 dispatch as the other support checks.
        if (useGms7)
        {
            supported = LocationClient.isLocationSupported(context);
        }
        else if (useGms6)
        {
            supported = com.briroto.android.hal.gms.gms6.location.LocationClient.isLocationSupported(context);
        }

        return supported;
    }

    public static boolean isVersionSupported(Context context, int versionCode)
    {
        boolean retVal = false;

        try
        {
            // A missing package makes getPackageInfo throw, and the catch below turns that into
            // false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            // The installed package and the loaded library's constant must both reach versionCode.
            // With installed 6111000, library 5089000 and versionCode 6000000, the second test
            // fails and the result is false.
            if (packageInfo != null && packageInfo.versionCode >= versionCode && GOOGLE_PLAY_SERVICES_VERSION_CODE >= versionCode)
            {
                retVal = true;
            }
        }
        catch (Throwable e)
        {
        }

        return retVal;
    }

    public static int isGooglePlayServicesAvailable(Context context)
    {
        // Defaults to 1, a non-zero code, when init() never loaded the class or the reflective
        // call throws.
        int available = 1;

        try
        {
            if (playServicesUtilClass != null)
            {
                available = (Integer)isAvailableMethod.invoke(null, context);
            }
        }
        catch (Throwable e)
        {
        }

        return available;
    }

    //=========================================================================
    // Init
    //=========================================================================
    public static boolean init()
    {
        boolean retVal = true;

        try
        {
            // Once the class has loaded, later calls return true straight away and do not re-run
            // the setup below, whichever client family the first call selected.
            if (playServicesUtilClass != null)
            {
                return retVal;
            }

            playServicesUtilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
            // If this lookup throws, playServicesUtilClass is already set, so later init() calls
            // return early without retrying.
            isAvailableMethod = playServicesUtilClass.getMethod("isGooglePlayServicesAvailable", Context.class);

            if (playServicesUtilClass != null)
            {
                DetectedActivity.init();
                ActivityRecognitionResult.init();
                LocationRequest.init();
                Geofence.init();
                InstanceId.init();
                GoogleCloudMessaging.init();

                // gms7 is tried first; the gms6 wrappers are set up only when gms7's init()
                // reports failure.
                useGms7 = com.briroto.android.hal.gms.gms7.common.GooglePlayServicesClient.init();
                if (!useGms7)
                {
                    useGms6 = com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.init();
                }
            }

            // Read after the wrappers are set up, so an exception in any earlier step skips this
            // and leaves the version at 0.
            Field field = playServicesUtilClass.getDeclaredField("GOOGLE_PLAY_SERVICES_VERSION_CODE");
            GOOGLE_PLAY_SERVICES_VERSION_CODE = field.getInt(playServicesUtilClass);
        }
        catch (Throwable e)
        {
        }

        // Even when the library loaded, the first init() reports false unless one client family is
        // usable.
        if (!useGms7&&!useGms6) retVal = false;

        return retVal;
    }

    public static com.briroto.android.hal.gms.location.ActivityRecognitionClient createActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener)
    {
        com.briroto.android.hal.gms.location.ActivityRecognitionClient returnObj = null;

        // Returns null when neither family loaded, so callers must check the result before
        // connecting.
        if (useGms7)
        {
            returnObj = new com.briroto.android.hal.gms.gms7.location.ActivityRecognitionClient(context, connectionCallbacks, connectionFailedListener);
        }
        else if (useGms6)
        {
            returnObj = new com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient(context, connectionCallbacks, connectionFailedListener);
        }

        return returnObj;
    }

    public static com.briroto.android.hal.gms.location.LocationClient createLocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener)
    {
        com.briroto.android.hal.gms.location.LocationClient returnObj = null;

        // Builds the location client of whichever family init() selected, passing the same
        // callbacks through.
        if (useGms7)
        {
            returnObj = new com.briroto.android.hal.gms.gms7.location.LocationClient(context, connectionCallbacks, connectionFailedListener);
        }
        else if (useGms6)
        {
            returnObj = new com.briroto.android.hal.gms.gms6.location.LocationClient(context, connectionCallbacks, connectionFailedListener);
        }

        return returnObj;
    }

    public static com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent getGeofencingEventFromIntent(Context context, Intent intent)
    {
        com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent returnObj = null;

        // Wraps the intent in the selected family's event type; null when neither family loaded.
        if (useGms7)
        {
            returnObj = new com.briroto.android.hal.gms.gms7.location.LocationClient.GeofencingEvent(intent);
        }
        else if (useGms6)
        {
            returnObj = new com.briroto.android.hal.gms.gms6.location.LocationClient.GeofencingEvent(intent);
        }

        return returnObj;
    }
}
