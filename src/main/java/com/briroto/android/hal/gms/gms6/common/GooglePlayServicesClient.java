/*
 * Bridges the Play services connection callback interfaces on the gms6 path to this library's own
 * ConnectionCallbacks and OnConnectionFailedListener. init() loads the ConnectionResult wrapper,
 * then both platform interfaces and their methods, then the gms6 activity recognition and location
 * clients. Its result sets useGms6 when gms7 is unavailable. The proxy classes build dynamic
 * implementations of the platform interfaces that forward each call to the wrapped local object,
 * so their create methods rely on init() having run first.
 */
package com.briroto.android.hal.gms.gms6.common;

import android.os.Bundle;

import com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms6.location.LocationClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GooglePlayServicesClient extends com.briroto.android.hal.gms.common.GooglePlayServicesClient
{
    /**
     * create() uses this class's loader so the proxy implements the platform's own interface type.
     */
    public static Class<?> _ConnectionCallbacks = null;

    public static Class<?> _OnConnectionFailedListener = null;

    /**
     * Method handles that invoke() compares against to tell which interface method the platform
     * called.
     */
    private static Method onConnectedMethod = null;

    private static Method onDisconnectedMethod = null;

    private static Method onConnectionFailedMethod = null;

    //=========================================================================
    // Inner Classes
    //=========================================================================
    public static class ConnectionCallbacksProxy implements InvocationHandler
    {
        private com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks callbacks;

        private ConnectionCallbacksProxy(com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks value)
        {
            callbacks = value;
        }

        public static Object create(com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks callbacks)
        {
            // Throws if init() never loaded the interface, because the class field is then null.
            return Proxy.newProxyInstance(_ConnectionCallbacks.getClassLoader(), new Class[] {_ConnectionCallbacks}, new ConnectionCallbacksProxy(callbacks));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try
            {
                if (method.equals(onConnectedMethod))
                {
                    // The platform passes the connection hint Bundle as the only argument.
                    callbacks.onConnected((Bundle)args[0]);
                }
                else if (method.equals(onDisconnectedMethod))
                {
                    callbacks.onDisconnected();
                }
                else
                {
                    // Other calls, such as Object's equals, hashCode or toString, are forwarded
                    // reflectively to the wrapped object.
                    return method.invoke(callbacks, args);
                }
            }
            catch (Throwable e)
            {
            }

            // Exceptions from the wrapped callback are swallowed, so they never reach the platform
            // caller.
            return null;
        }
    }

    public static class OnConnectionFailedListenerProxy implements InvocationHandler
    {
        private com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener listener;

        private OnConnectionFailedListenerProxy(com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener value)
        {
            listener = value;
        }

        public static Object create(com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener listener)
        {
            return Proxy.newProxyInstance(_OnConnectionFailedListener.getClassLoader(), new Class[] {_OnConnectionFailedListener}, new OnConnectionFailedListenerProxy(listener));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try
            {
                if (method.equals(onConnectionFailedMethod))
                {
                    // The raw platform result is wrapped so the listener gets this library's
                    // ConnectionResult and can read its error code.
                    listener.onConnectionFailed(new ConnectionResult(args[0]));
                }
                else
                {
                    return method.invoke(listener, args);
                }
            }
            catch (Throwable e)
            {
            }

            return null;
        }
    }

    //=========================================================================
    // Init
    //=========================================================================
    public static boolean init()
    {
        boolean retVal = true;

        try
        {
            // Load the ConnectionResult wrapper first, its class is needed below
            ConnectionResult.init();

            _ConnectionCallbacks = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$ConnectionCallbacks");
            onConnectedMethod = _ConnectionCallbacks.getMethod("onConnected", Bundle.class);
            onDisconnectedMethod = _ConnectionCallbacks.getMethod("onDisconnected", (Class[])null);

            _OnConnectionFailedListener = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$OnConnectionFailedListener");
            onConnectionFailedMethod = _OnConnectionFailedListener.getMethod("onConnectionFailed", ConnectionResult._ConnectionResult);

            // Grab our client interfaces
            ActivityRecognitionClient.init();
            // The client wrappers are set up last, so they run only after every platform lookup
            // above has succeeded.
            LocationClient.init();
        }
        catch (Throwable e)
        {
            // Any failed lookup marks the gms6 path unusable for GooglePlayServicesUtil.
            retVal = false;
        }

        return retVal;
    }
}
