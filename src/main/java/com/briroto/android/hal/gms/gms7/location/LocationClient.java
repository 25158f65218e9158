/*
 * Provides location updates, last-location reads and geofencing through the platform
 * LocationServices API, reached entirely by reflection. init() stores in static fields the
 * LocationListener interface, the API token, the FusedLocationApi and GeofencingApi objects with
 * their methods, and the GeofencingEvent accessors. It uses GoogleApiClient._GoogleApiClient, so
 * GoogleApiClient must be initialised first, as GooglePlayServicesClient.init does. Each instance
 * owns a GoogleApiClient built for the location API and passes its raw object to every call.
 * Listeners become dynamic proxies, and geofence results come back through GoogleApiClient's
 * ResultCallback proxy.
 */
package com.briroto.android.hal.gms.gms7.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.briroto.android.hal.gms.gms7.common.GoogleApiClient;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

public class LocationClient extends com.briroto.android.hal.gms.location.LocationClient {

    /**
     * LocationClient Class
     */
    private static Object locationApi = null;
    /**
     * Both API objects are read from static fields in init(); their runtime classes supply the
     * Method handles below.
     */
    private static Object fusedLocationApi = null;
    private static Method requestLocationUpdatesMethod = null;
    private static Method removeLocationUpdatesMethod = null;
    private static Method getLastLocationMethod = null;
    /**
     * Package-private field that stays null if building the client failed.
     */
    GoogleApiClient googleApiClient = null;

    /**
     * Constructor, builds a GoogleApiClient for the LocationServices API
     * @param context
     */
    public LocationClient(final Context context,
                   final com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                   final com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        // Build client
        googleApiClient = GoogleApiClient.create(context, locationApi, connectionCallbacks, connectionFailedListener);
    }

    /**
     * Checks only that GoogleApiClient loaded; isLocationSupported and isGeofencingSupported also
     * check that the specific method lookups succeeded.
     */
    public static boolean isSupported(final Context context) {
        return GoogleApiClient.isSupported();
    }


    @Override
    public void connect() {
        googleApiClient.connect();
    }

    @Override
    public void disconnect() {
        googleApiClient.disconnect();
    }

    /**
     * @param request
     * @param locationListener
     */
    @Override
    public void requestLocationUpdates(final com.briroto.android.hal.gms.location.LocationRequest request, final com.briroto.android.hal.gms.location.LocationListener locationListener) {
        try {
            // The wrapper request is unwrapped with getRequest() and the listener is wrapped in a
            // new proxy. Failures are swallowed, so the caller gets no result either way.
            requestLocationUpdatesMethod.invoke(
                    fusedLocationApi,
                    googleApiClient.getSelf(),
                    request.getRequest(),
                    LocationListenerHandler.create(locationListener));
        } catch (Throwable ex) {}
    }

    /**
     * @param locationListener
     */
    @Override
    public void removeLocationUpdates(final com.briroto.android.hal.gms.location.LocationListener locationListener) {
        try {
            // A fresh proxy is built here rather than reusing the one passed earlier. Its equals
            // and hashCode follow the wrapped listener, so it compares equal to the earlier proxy
            // when the listeners are equal.
            removeLocationUpdatesMethod.invoke(
                    fusedLocationApi,
                    googleApiClient.getSelf(),
                    LocationListenerHandler.create(locationListener));
        } catch (Throwable ex) {}
    }

    @Override
    public Location getLastLocation() {
        Location location = null;
        try {
            // Returns null when the call fails or comes before init(), as well as whenever the
            // platform itself returns null.
            location = (Location)getLastLocationMethod.invoke(fusedLocationApi, googleApiClient.getSelf());
        } catch (Throwable ex) {}
        return location;
    }

    /**
     * GeofencingApi
     */
    private static Object geofencingApi = null;
    /**
     * The two removeGeofences overloads are told apart by parameter type: one takes a List of
     * request ids, the other a PendingIntent.
     */
    private static Method addGeofencesMethod = null;
    private static Method removeGeofencesByIdsMethod = null;
    private static Method removeGeofencesByIntentMethod = null;

    /**
     * GeofencingEvent
     */
    static private Class<?> geofencingEventClass = null;
    static private Method hasErrorMethod = null;
    static private Method getGeofenceTransitionMethod = null;
    static private Method getTriggeringGeofencesMethod = null;
    /**
     * fromIntent is static, so it is invoked with a null receiver.
     */
    static private Method fromIntentMethod = null;

    /**
     * @param geofences
     * @param callbackIntent
     * @param listener
     */
    @Override
    public void addGeofences(final List<com.briroto.android.hal.gms.location.Geofence> geofences, final PendingIntent callbackIntent, final OnAddGeofencesResultListener listener) {
        try {
            // Each wrapper geofence is unwrapped with self(); for example, a list of three
            // geofences becomes a Vector of three platform objects in the same order, which
            // satisfies the List parameter found in init().
            Vector<Object> object = new Vector<Object>(geofences.size());
            for (com.briroto.android.hal.gms.location.Geofence one : geofences) {
                object.addElement(one.self());
            }
            // addGeofences returns a PendingResult, and its status code is delivered later to
            // listener.onAddGeofencesResult through a ResultCallback proxy rather than returned
            // here.
            GoogleApiClient.setCallbackPendingResultStatus(
                    addGeofencesMethod.invoke(geofencingApi, googleApiClient.getSelf(), object, callbackIntent),
                    new GoogleApiClient.OnStatusCallbackListener() {
                        @Override
                        public void onResult(int statusCode) {
                            listener.onAddGeofencesResult(statusCode);
                        }
                    });
        } catch (Throwable ex) {}
    }

    /**
     * @param geofenceRequestIds
     * @param listener
     */
    @Override
    public void removeGeofences(final List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener listener) {
        try {
            GoogleApiClient.setCallbackPendingResultStatus(
                    removeGeofencesByIdsMethod.invoke(geofencingApi, googleApiClient.getSelf(), geofenceRequestIds),
                    new GoogleApiClient.OnStatusCallbackListener() {
                        @Override
                        public void onResult(int statusCode) {
                            listener.onRemoveGeofencesByRequestIdsResult(statusCode);
                        }
                    });
        } catch (Throwable ex) {}
    }

    /**
     * @param callbackIntent
     * @param listener
     */
    @Override
    public void removeGeofences(final PendingIntent callbackIntent, final OnRemoveGeofencesResultListener listener) {
        try {
            GoogleApiClient.setCallbackPendingResultStatus(
                    removeGeofencesByIntentMethod.invoke(geofencingApi, googleApiClient.getSelf(), callbackIntent),
                    new GoogleApiClient.OnStatusCallbackListener() {
                        @Override
                        public void onResult(int statusCode) {
                            // callbackIntent is captured from the enclosing call so the listener
                            // learns which intent was removed.
                            listener.onRemoveGeofencesByPendingIntentResult(statusCode, callbackIntent);
                        }
                    });
        } catch (Throwable ex) {}
    }

    /**
     * True only if init() got as far as the geofencing lookups; a failure before them leaves
     * addGeofencesMethod null even when the location methods were found.
     */
    public static boolean isGeofencingSupported(final Context context) {
        return GoogleApiClient.isSupported() && (null != addGeofencesMethod);
    }

    public static boolean isLocationSupported(final Context context) {
        return GoogleApiClient.isSupported() && (null != requestLocationUpdatesMethod);
    }

    /**
     * Lookups run in the order listener, fused location, geofencing, event. A failure stops at
     * that point, leaving earlier handles set and later ones null, which is what the
     * isLocationSupported and isGeofencingSupported checks read. Returns true only when all
     * lookups complete.
     */
    static public boolean init() {
        boolean result = false;
        try {
            // LocationListener
            locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");
            onLocationChangedMethod = locationListenerClass.getMethod ("onLocationChanged", Location.class);
            hashCodeMethod = Object.class.getMethod("hashCode", (Class[])null);
            equalsMethod = Object.class.getMethod("equals", Object.class);

            // Location data
            Class<?> clientClass = Class.forName("com.google.android.gms.location.LocationServices");
            locationApi = clientClass.getField("API").get(null);
            fusedLocationApi = clientClass.getField("FusedLocationApi").get(null);
            // The request parameter type comes from LocationRequest._LocationRequest, so that
            // class must already be loaded for this lookup to match.
            requestLocationUpdatesMethod = fusedLocationApi.getClass().getMethod("requestLocationUpdates",
                    GoogleApiClient._GoogleApiClient, LocationRequest._LocationRequest, locationListenerClass);
            removeLocationUpdatesMethod = fusedLocationApi.getClass().getMethod("removeLocationUpdates",
                    GoogleApiClient._GoogleApiClient, locationListenerClass);
            getLastLocationMethod =  fusedLocationApi.getClass().getMethod("getLastLocation", GoogleApiClient._GoogleApiClient);

            // GeofencingApi
            geofencingApi = clientClass.getField("GeofencingApi").get(null);
            addGeofencesMethod = geofencingApi.getClass().getMethod("addGeofences",
                    GoogleApiClient._GoogleApiClient, List.class, PendingIntent.class);
            removeGeofencesByIdsMethod = geofencingApi.getClass().getMethod("removeGeofences",
                    GoogleApiClient._GoogleApiClient, List.class);
            removeGeofencesByIntentMethod = geofencingApi.getClass().getMethod("removeGeofences",
                    GoogleApiClient._GoogleApiClient, PendingIntent.class);

            // GeofencingEvent
            geofencingEventClass = Class.forName("com.google.android.gms.location.GeofencingEvent");
            hasErrorMethod = geofencingEventClass.getMethod("hasError");
            getGeofenceTransitionMethod = geofencingEventClass.getMethod("getGeofenceTransition");
            getTriggeringGeofencesMethod = geofencingEventClass.getMethod("getTriggeringGeofences");
            fromIntentMethod = geofencingEventClass.getMethod("fromIntent", android.content.Intent.class);

            // And last set flag as we are ready
            result = true;
        } catch (Throwable ex) {
            // Something failed
        }
        return result;
    }

    
    // LocationListener
    static private Class<?> locationListenerClass = null;
    static private Method onLocationChangedMethod = null;
    static private Method hashCodeMethod = null;
    static private Method equalsMethod = null;
    /**
     * Adapts this project's LocationListener to the platform interface. onLocationChanged is
     * forwarded with the Location unchanged, and hashCode and equals follow the wrapped listener.
     */
    static public class LocationListenerHandler implements InvocationHandler {

        /**
         * Public create method
         * @param listener
         * @return
         */
        public static Object create(final com.briroto.android.hal.gms.location.LocationListener listener) {
            // Uses the LocationListener class loader so the proxy implements the same interface
            // the fused API methods were looked up with.
            return Proxy.newProxyInstance(locationListenerClass.getClassLoader(),
                    new Class<?>[]{ locationListenerClass },
                    new LocationListenerHandler(listener));
        }

        /**
         * Constructor
         * @param listener
         */
        private LocationListenerHandler(final com.briroto.android.hal.gms.location.LocationListener listener) {
            this.listener = listener;
        }

        /**
         * Invoke method
         * @param proxy
         * @param method
         * @param args
         * @return
         * @throws Throwable
         */
        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            try {
                if (method.equals(onLocationChangedMethod)) {
                    listener.onLocationChanged((Location)args[0]);
                } else if (method.equals(hashCodeMethod)) {
                    return listener.hashCode();
                } else if (method.equals(equalsMethod)) {
                    try {
                        // Equality holds only against another proxy using this handler; a
                        // non-proxy, or a proxy with another handler, throws here and gives false.
                        LocationListenerHandler one = (LocationListenerHandler)Proxy.getInvocationHandler(args[0]);
                        return listener.equals(one.listener);
                    } catch (Exception ex) {
                        return false;
                    }
                } else {
                    return method.invoke(locationListenerClass, args);
                }
            } catch (Throwable ex) {}
            return null;
        }
        private com.briroto.android.hal.gms.location.LocationListener listener;
    }

    /**
     * Wrapper for com.google.android.gms.location.GeofencingEvent
     */
    static public class GeofencingEvent implements com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent {

        /**
         * Constructor
         */
        public GeofencingEvent(final Intent intent) {
            try {
                // A failure leaves eventObject null, so every accessor below falls back to its
                // default.
                eventObject = fromIntentMethod.invoke(null, intent);
            } catch (Throwable ex) {}
        }

        @Override
        public boolean hasError() {
            // Defaults to true, so an event that could not be read counts as an error.
            boolean result = true;
            try {
                result = ((Boolean)hasErrorMethod.invoke(eventObject, (Object[])null)).booleanValue();
            } catch (Throwable ex) {}
            return result;
        }

        @Override
        public int getGeofenceTransition() {
            // Defaults to 0 when the transition cannot be read.
            int result = 0;
            try {
                result = (Integer)getGeofenceTransitionMethod.invoke(eventObject, (Object[])null);
            } catch (Throwable ex) {}
            return result;
        }

        @Override
        public List<com.briroto.android.hal.gms.location.Geofence> getTriggeringGeofences() {
            List<com.briroto.android.hal.gms.location.Geofence> result = null;
            try {
                // Each platform geofence is wrapped in a Geofence; for two triggering geofences
                // the result is a Vector of two wrappers in the same order.
                List<Object> objectList = (List<Object>)getTriggeringGeofencesMethod.invoke(eventObject, (Object[])null);
                result = new Vector<com.briroto.android.hal.gms.location.Geofence>(objectList.size());
                for (Object one : objectList) {
                    result.add(new Geofence(one));
                }
            } catch (Throwable ex) {
                // Any failure, including a null list from the platform, gives null rather than a
                // partial list.
                result = null;
            }
            return result;
        }
        private Object eventObject = null;
    }
}
