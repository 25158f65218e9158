package com.briroto.android.hal.gms.gms6.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

/**
 * Wraps the Play Services location client through reflection. init() must run first. Every
 * operation swallows any Throwable, so failures are silent. getLastLocation() then returns null,
 * and the geofence event methods fall back to their defaults.
 */
public class LocationClient extends com.briroto.android.hal.gms.location.LocationClient
{
    private static Class<?> clientClass = null;

    private static Constructor<?> clientConstructor = null;
    private static Method connectMethod = null;
    private static Method disconnectMethod = null;
    private static Method requestLocationUpdatesMethod = null;
    private static Method removeLocationUpdatesMethod = null;
    private static Method getLastLocationMethod = null;
    private static Method addGeofencesMethod = null;
    private static Method removeGeofencesByRequestIdsMethod = null;
    private static Method removeGeofencesByPendingIntentMethod = null;
    private static Method hasErrorMethod = null;
    private static Method getGeofenceTransitionMethod = null;
    private static Method getTriggeringGeofencesMethod = null;
    private static Class<?> locationListenerClass = null;
    private static Method onLocationChangedMethod = null;
    private static Method hashCodeMethod = null;
    private static Method equalsMethod = null;
    private static Class<?> addGeofencesListenerClass = null;
    private static Method onAddGeofencesResultMethod = null;
    private static Class<?> removeGeofencesListenerClass = null;
    private static Method onRemoveGeofencesByPendingIntentResultMethod = null;
    private static Method onRemoveGeofencesByRequestIdsResultMethod = null;

    private Object client = null;
    
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener)
    {
        try
        {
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
    public void requestLocationUpdates(LocationRequest request, LocationListener listener)
    {
        try
        {
            // A new proxy is created on every call. Removal relies on proxy equality, not on
            // identity.
            requestLocationUpdatesMethod.invoke
            (
                client,
                request.getRequest(),
                LocationListenerHandler.create(listener)
            );
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void removeLocationUpdates(LocationListener listener)
    {
        try
        {
            // This proxy is a new object, not the one passed to requestLocationUpdates.
            // LocationListenerHandler answers hashCode and equals from the wrapped listener, so
            // the two proxies compare equal when they wrap the same LocationListener.
            removeLocationUpdatesMethod.invoke(client, LocationListenerHandler.create(listener));
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public Location getLastLocation()
    {
        Location result = null;
        try
        {
            // Stays null when client is null or the call fails.
            result = (Location)getLastLocationMethod.invoke(client);
        }
        catch (Throwable t)
        {
        }
        return result;
    }

    @Override
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
            OnAddGeofencesResultListener listener)
    {
        try
        {
            // Convert geofence list into the objects expected by the underlying client.
            Vector<Object> geofenceList = new Vector<Object>(geofences.size());
            for (Geofence geofence : geofences)
            {
                // The list handed to the library holds the objects returned by self(), not the
                // wrappers.
                geofenceList.addElement(geofence.self());
            }
            Object result = OnAddGeofencesResultListenerProxy.create(listener);
            addGeofencesMethod.invoke(client, geofenceList, pendingIntent, result);
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void removeGeofences(List<String> geofenceIds, OnRemoveGeofencesResultListener listener)
    {
        try
        {
            Object result = OnRemoveGeofencesResultListenerProxy.create(listener);
            removeGeofencesByRequestIdsMethod.invoke(client, geofenceIds, result);
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void removeGeofences(PendingIntent pendingIntent, OnRemoveGeofencesResultListener listener)
    {
        try
        {
            Object result = OnRemoveGeofencesResultListenerProxy.create(listener);
            removeGeofencesByPendingIntentMethod.invoke(client, pendingIntent, result);
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Proxy for the geofence removal result listener.
     */
    public static class OnRemoveGeofencesResultListenerProxy implements InvocationHandler
    {
        private OnRemoveGeofencesResultListener delegate;

        /**
         * Creates an instance of the listener that translates the callback information arriving from the underlying
         * (Google Play Services) geofencing client into a format compatible with common HAL client.
         * @param listener the listener to invoke when receiving any callback data from the underlying (Google Play Services) geofencing
         * @return appropriate listener instance to register against the geofencing client
         */
        public static Object create(OnRemoveGeofencesResultListener listener)
        {
            // The proxy implements the library's own listener interface and is defined in that
            // interface's class loader.
            return Proxy.newProxyInstance(removeGeofencesListenerClass.getClassLoader(),
                    new Class[] { removeGeofencesListenerClass }, new OnRemoveGeofencesResultListenerProxy(listener));
        }

        /**
         * Constructor.
         * @param listener the listener to invoke when receiving any callback data from the underlying (Google Play Services) geofencing
         */
        private OnRemoveGeofencesResultListenerProxy(OnRemoveGeofencesResultListener listener)
        {
            delegate = listener;
        }

        /**
         * InvocationHandler implementation.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable
        {
            try
            {
                if (method.equals(onRemoveGeofencesByPendingIntentResultMethod))
                {
                    // The int status arrives boxed as an Integer and is unboxed for the delegate.
                    delegate.onRemoveGeofencesByPendingIntentResult((Integer)args[0], (PendingIntent)args[1]);
                }
                else if (method.equals(onRemoveGeofencesByRequestIdsResultMethod))
                {
                    // Only the status code is forwarded. The String[] of ids in args[1] is
                    // dropped.
                    delegate.onRemoveGeofencesByRequestIdsResult((Integer)args[0]);
                }
                else
                {
                    return method.invoke(locationListenerClass, args);
                }
            }
            catch (Throwable t)
            {
            }
            return null;
        }
    }

    /**
     * Proxy for the geofence addition result listener.
     */
    public static class OnAddGeofencesResultListenerProxy implements InvocationHandler
    {
        private OnAddGeofencesResultListener delegate;

        /**
         * Creates an instance of the listener that translates the callback information arriving from the underlying
         * (Google Play Services) geofencing client into a format compatible with common HAL client.
         * @param listener the listener to invoke when receiving any callback data from the underlying (Google Play Services) geofencing
         * @return appropriate listener instance to register against the geofencing client
         */
        public static Object create(OnAddGeofencesResultListener listener)
        {
            return Proxy.newProxyInstance(addGeofencesListenerClass.getClassLoader(),
                    new Class[] { addGeofencesListenerClass }, new OnAddGeofencesResultListenerProxy(listener));
        }

        /**
         * Constructor.
         * @param listener the listener to invoke when receiving any callback data from the underlying (Google Play Services) geofencing
         */
        private OnAddGeofencesResultListenerProxy(OnAddGeofencesResultListener listener)
        {
            delegate = listener;
        }

        /**
         * InvocationHandler implementation.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable
        {
            try
            {
                // Only the status code is forwarded. The String[] in args[1] is dropped.
                if (method.equals(onAddGeofencesResultMethod))
                {
                    int errorCode = (Integer)args[0];
                    // Map status code 1 to 13.
                    if (1 == errorCode)
                    {
                        errorCode = 13;
                    }
                    delegate.onAddGeofencesResult(errorCode);
                }
                else
                {
                    return method.invoke(locationListenerClass, args);
                }
            }
            catch (Throwable t)
            {
            }
            return null;
        }
    }

    /**
     * Utility class for proxying methods on LocationListener.
     */
    public static class LocationListenerHandler implements InvocationHandler
    {
        private LocationListener delegate;

        /**
         * Creates the proxying delegate for passing listener calls to the specified listener.
         * @param listener the listener to invoke when receiving any callback data from the underlying (Google Play Services) location client
         * @return appropriate LocationListener instance to register against the client in use
         */
        public static Object create(LocationListener listener)
        {
            return Proxy.newProxyInstance(locationListenerClass.getClassLoader(), new Class[] { locationListenerClass }, new LocationListenerHandler(listener));
        }

        /**
         * Constructor.
         * @param delegate the listener to invoke when receiving any callback data from the underlying (Google Play Services) location client
         */
        private LocationListenerHandler(LocationListener delegate)
        {
            this.delegate = delegate;
        }

        /**
         * InvocationHandler implementation.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable
        {
            // An exception thrown by the wrapped listener is swallowed here and never reaches the
            // library. Void callbacks return null.
            try
            {
                if (method.equals(onLocationChangedMethod))
                {
                    delegate.onLocationChanged((Location)args[0]);
                }
                else if (method.equals(hashCodeMethod))
                {
                    // The hash comes from the wrapped listener, so every proxy for the same
                    // listener hashes alike.
                    return delegate.hashCode();
                }
                else if (method.equals(equalsMethod))
                {
                    try
                    {
                        // A null argument, a non-proxy object, or a proxy with another handler
                        // type throws here, and the result is false.
                        LocationListenerHandler handler = (LocationListenerHandler)Proxy.getInvocationHandler(args[0]);
                        // Two proxies are equal when their wrapped listeners are equal.
                        return delegate.equals(handler.delegate);
                    }
                    catch (Exception e)
                    {
                        return false;
                    }
                }
                else
                {
                    return method.invoke(locationListenerClass, args);
                }
            }
            catch (Throwable t)
            {
            }
            return null;
        }
    }

    public static class GeofencingEvent implements com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent
    {
        private Intent intent;

        public GeofencingEvent(Intent intent)
        {
            this.intent = intent;
        }

        @Override
        public boolean hasError()
        {
            // If the reflective call fails, the event is treated as an error.
            boolean result = true;
            try
            {
                // These are static methods, so the receiver is null.
                result = (Boolean)hasErrorMethod.invoke(null, intent);
            }
            catch (Throwable t)
            {
            }
            return result;
        }

        @Override
        public int getGeofenceTransition()
        {
            // If the reflective call fails, 0 is returned.
            int result = 0;
            try
            {
                result = (Integer)getGeofenceTransitionMethod.invoke(null, intent);
            }
            catch (Throwable t)
            {
            }
            return result;
        }

        @Override
        public List<Geofence> getTriggeringGeofences()
        {
            Vector<Geofence> result = null;
            try
            {
                List<?> geofences = (List<?>)getTriggeringGeofencesMethod.invoke(null, intent);
                // A null list from the library throws here, and the method returns null rather
                // than an empty list.
                result = new Vector<Geofence>(geofences.size());
                for (Object obj : geofences)
                {
                    result.addElement(new Geofence(obj));
                }
            }
            catch (Throwable t)
            {
                result = null;
            }
            return result;
        }
    }

    /**
     * Checks if device supports geofencing.
     * @param context  Application context.
     * @return True if supported, false otherwise to skip using geofencing.
     */
    public static boolean isGeofencingSupported(Context context)
    {
        // addGeofencesMethod is looked up after requestLocationUpdatesMethod, so a non-null value
        // here also means the location update methods were found.
        return ((null != clientClass) && (null != addGeofencesMethod));
    }

    /**
     * Checks if device supports generic location services.
     * @return true if common location operations can be performed
     */
    public static boolean isLocationSupported(Context context)
    {
        return ((null != clientClass) && (null != requestLocationUpdatesMethod));
    }

    /**
     * Checks device to see if generic location services are available.
     * @param context application context from which to verify support
     * @return true if supported, false otherwise
     */
    public static boolean isSupported(Context context)
    {
        return (null != clientClass);
    }

    /**
     * Initialize location client interface.
     * @return true if interface has been initialized
     */
    public static boolean init()
    {
        try
        {
            // The listener classes are resolved before clientClass because the client method
            // lookups below use them as parameter types. A failure here leaves clientClass null.
            locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");
            onLocationChangedMethod = locationListenerClass.getMethod("onLocationChanged", Location.class);
            // Calls to hashCode and equals on a proxy arrive with the java.lang.Object Method
            // objects. These lookups make the equality tests in LocationListenerHandler match
            // them.
            hashCodeMethod = Object.class.getMethod("hashCode", (Class[])null);
            equalsMethod = Object.class.getMethod("equals", Object.class);

            addGeofencesListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnAddGeofencesResultListener");
            onAddGeofencesResultMethod = addGeofencesListenerClass.getMethod("onAddGeofencesResult", int.class, String[].class);

            removeGeofencesListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnRemoveGeofencesResultListener");
            onRemoveGeofencesByPendingIntentResultMethod = removeGeofencesListenerClass.getMethod("onRemoveGeofencesByPendingIntentResult", int.class, PendingIntent.class);
            onRemoveGeofencesByRequestIdsResultMethod = removeGeofencesListenerClass.getMethod("onRemoveGeofencesByRequestIdsResult", int.class, String[].class);

            // Initialize location client.
            clientClass = Class.forName("com.google.android.gms.location.LocationClient");
            // From this point clientClass is already set. A later failure leaves the remaining
            // Methods null while init() still returns true. That is why the specific support
            // checks test individual methods.
            clientConstructor = clientClass.getConstructor(Context.class,
                    com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._ConnectionCallbacks,
                    com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._OnConnectionFailedListener);

            connectMethod = clientClass.getMethod("connect", (Class[])null);
            disconnectMethod = clientClass.getMethod("disconnect", (Class[])null);
            requestLocationUpdatesMethod = clientClass.getMethod("requestLocationUpdates",
                    LocationRequest._LocationRequest, locationListenerClass);
            removeLocationUpdatesMethod = clientClass.getMethod("removeLocationUpdates", locationListenerClass);
            getLastLocationMethod = clientClass.getMethod("getLastLocation", (Class[])null);

            addGeofencesMethod = clientClass.getMethod("addGeofences", List.class, PendingIntent.class, addGeofencesListenerClass);
            removeGeofencesByRequestIdsMethod = clientClass.getMethod("removeGeofences", List.class, removeGeofencesListenerClass);
            removeGeofencesByPendingIntentMethod = clientClass.getMethod("removeGeofences", PendingIntent.class, removeGeofencesListenerClass);

            hasErrorMethod = clientClass.getMethod("hasError", Intent.class);
            getGeofenceTransitionMethod = clientClass.getMethod("getGeofenceTransition", Intent.class);
            getTriggeringGeofencesMethod = clientClass.getMethod("getTriggeringGeofences", Intent.class);
        }
        catch (Throwable t)
        {
        }
        // This is true whenever the client class was found, even if some method lookups failed.
        return (null != clientClass);
    }
}
