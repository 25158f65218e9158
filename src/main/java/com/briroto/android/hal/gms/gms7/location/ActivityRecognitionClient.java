/*
 * Provides activity recognition through the platform ActivityRecognition API, reached only by
 * reflection. init() reads the static API token and the ActivityRecognitionApi instance and finds
 * its request and remove methods. Each instance builds its own GoogleApiClient for that token and
 * passes the raw client as the first argument of every reflective call. Construction must follow
 * init(), since the constructor reads recognitionApi.
 */
package com.briroto.android.hal.gms.gms7.location;

import android.app.PendingIntent;
import android.content.Context;

import com.briroto.android.hal.gms.gms7.common.GoogleApiClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

import java.lang.reflect.Method;

public class ActivityRecognitionClient extends com.briroto.android.hal.gms.location.ActivityRecognitionClient {

    /**
     * Wrapped GoogleApiClient
     */
    private GoogleApiClient googleApiClient = null;

    /**
     * recognitionApi is the API token handed to the Builder; activityRecognitionApi is the object
     * whose methods are invoked.
     */
    private static Object recognitionApi = null;
    private static Object activityRecognitionApi = null;
    private static Method requestActivityUpdatesMethod = null;
    private static Method removeActivityUpdatesMethod = null;


    /**
     * Constructor, builds a GoogleApiClient for the ActivityRecognition API
     * @param context
     */
    public ActivityRecognitionClient(final Context context,
                              final com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                              final com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        // Build client
        googleApiClient = GoogleApiClient.create(context, recognitionApi, connectionCallbacks, connectionFailedListener);
    }

    /**
     * Delegates to the wrapped client, which swallows its own failures.
     */
    @Override
    public void connect() {
        googleApiClient.connect();
    }

    @Override
    public void disconnect() {
        googleApiClient.disconnect();
    }

    /**
     * @param timeInterval
     * @param callbackIntent
     */
    @Override
    public void requestActivityUpdates(final long timeInterval, final PendingIntent callbackIntent) {
        try {
            // invoke boxes the interval to Long to match the long parameter found in init().
            // Failures, including calls made before init(), are swallowed.
            requestActivityUpdatesMethod.invoke(activityRecognitionApi, googleApiClient.getSelf(), timeInterval, callbackIntent);
        } catch (Throwable ex) {}
    }

    /**
     * @param callbackIntent
     */
    @Override
    public void removeActivityUpdates(final PendingIntent callbackIntent) {
        try {
            removeActivityUpdatesMethod.invoke(activityRecognitionApi, googleApiClient.getSelf(), callbackIntent);
        } catch (Throwable ex) {}
    }

    /**
     * @param context
     * @return
     */
    public static boolean isSupported(final Context context) {
        // Checks that GoogleApiClient loaded and that init() found the activity recognition methods.
        return GoogleApiClient.isSupported() && (null != removeActivityUpdatesMethod);
    }

    /**
     * Initialises DetectedActivity and ActivityRecognitionResult first, then GoogleApiClient,
     * because the method lookups below use GoogleApiClient._GoogleApiClient as a parameter type.
     * Returns true only if every step completes.
     */
    static public boolean init() {
        boolean result = false;
        try {
            // Pre-init
            DetectedActivity.init();
            ActivityRecognitionResult.init();

            // Init minimal methods
            GoogleApiClient.init();

            // Get ActivityRecognition api info
            Class<?> clientClass = Class.forName("com.google.android.gms.location.ActivityRecognition");
            // API and ActivityRecognitionApi are static fields, so get(null) reads them without an
            // instance.
            recognitionApi = clientClass.getField("API").get(null);
            activityRecognitionApi = clientClass.getField("ActivityRecognitionApi").get(null);
            // The methods are looked up on the runtime class of the API object, so later invoke
            // calls target that same object.
            clientClass = activityRecognitionApi.getClass();
            requestActivityUpdatesMethod = clientClass.getMethod("requestActivityUpdates", GoogleApiClient._GoogleApiClient, Long.TYPE, PendingIntent.class);
            removeActivityUpdatesMethod = clientClass.getMethod("removeActivityUpdates", GoogleApiClient._GoogleApiClient, PendingIntent.class);

            // And last set flag as we are ready
            result = true;
        } catch (Throwable ex) {
            // Something failed
        }
        return result;
    }
}
