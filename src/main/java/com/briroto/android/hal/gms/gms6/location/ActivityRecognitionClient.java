/*
 * Wraps the Google Play Services activity recognition client, loaded by name through reflection.
 * init() looks up the client class, its constructor and four methods and stores them in static
 * fields. Each instance then builds one underlying client, with the callbacks wrapped in proxies,
 * and connect, disconnect and the update calls forward to it. init() must succeed before an
 * instance is made, because the constructor and every forwarding call use those static handles.
 * All failures are swallowed, so a broken setup leaves calls that quietly do nothing.
 */
package com.briroto.android.hal.gms.gms6.location;

import android.app.PendingIntent;
import android.content.Context;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ActivityRecognitionClient extends com.briroto.android.hal.gms.location.ActivityRecognitionClient
{
    private static Class<?> clientClass = null;

    private static Constructor<?> clientConstructor = null;
    private static Method connectMethod = null;
    private static Method disconnectMethod = null;
    private static Method requestActivityUpdatesMethod = null;
    private static Method removeActivityUpdatesMethod = null;
    
    private static Object lock = null;

    /**
     * Stays null if construction failed; invoking a method on a null target then throws, the
     * exception is caught, and the call does nothing.
     */
    private Object client = null;

    public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener)
    {
        try
        {
            // If init() was never run or failed, clientConstructor is null, the resulting
            // exception is caught, and client stays null.
            client = clientConstructor.newInstance
            (
                context,
                com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.ConnectionCallbacksProxy.create(callbacks),
                com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.OnConnectionFailedListenerProxy.create(failedListener)
            );
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void connect()
    {
        try
        {
            connectMethod.invoke(client);
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void disconnect()
    {
        try
        {
            disconnectMethod.invoke(client);
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent)
    {
        try
        {
            // The long argument is boxed for invoke and unboxed again to match the long parameter
            // found in init().
            requestActivityUpdatesMethod.invoke(client, detectionIntervalMillis, callbackIntent);
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void removeActivityUpdates(PendingIntent callbackIntent)
    {
        try
        {
            removeActivityUpdatesMethod.invoke(client, callbackIntent);
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Checks device to see if activity recognitions services are available.
     * @param context application context from which to verify support
     * @return true if supported, false otherwise
     */
    public static boolean isSupported(Context context)
    {
        // The context is not used. This only reports whether init() succeeded.
        return (null != clientClass);
    }

    /**
     * Initialize activity recognition client interface.
     * @return true if interface has been initialized
     */
    public static boolean init()
    {
        // Starts false so that any exception below skips the assignment at the end of the try
        // block and reports failure.
        boolean result = false;
        try
        {            
            // Force-load related classes that are used internally
            // during execution of *this* client functionality (activities)
            DetectedActivity.init();
            // Both helper inits run before the client lookup, so if either throws, no client
            // handles are looked up.
            ActivityRecognitionResult.init();
            
            // Initialize activity recognition client.
            clientClass = Class.forName("com.google.android.gms.location.ActivityRecognitionClient");
            clientConstructor = clientClass.getConstructor(Context.class,
                    com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._ConnectionCallbacks,
                    com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._OnConnectionFailedListener);

            // A null parameter-type array means a method with no parameters.
            connectMethod = clientClass.getMethod("connect", (Class[])null);
            disconnectMethod = clientClass.getMethod("disconnect", (Class[])null);
            requestActivityUpdatesMethod = clientClass.getMethod("requestActivityUpdates",
                    long.class, PendingIntent.class);
            removeActivityUpdatesMethod = clientClass.getMethod("removeActivityUpdates",
                    PendingIntent.class);

            result = true;
        }
        catch (Throwable t)
        {
            // Resetting clientClass makes isSupported() report false even when forName succeeded
            // but a later lookup failed; handles set before the failure are left as they are.
            clientClass = null;
        }
        return result;
    }
}
