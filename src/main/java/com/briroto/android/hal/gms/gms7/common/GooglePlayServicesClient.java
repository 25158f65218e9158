/*
 * Provides the central init entry point for the Play services wrappers, plus proxy handlers that
 * turn platform connection callbacks into calls on this project's listener interfaces. init()
 * resolves ConnectionResult, the two listener interfaces nested in GoogleApiClient and their
 * methods. It then initialises GoogleApiClient, ActivityRecognitionClient and LocationClient in
 * that order, because GoogleApiClient's Builder lookups depend on the listener classes set just
 * before. Each proxy handler holds one listener and routes the matching platform Method to it.
 */
package com.briroto.android.hal.gms.gms7.common;

import android.os.Bundle;

import com.briroto.android.hal.gms.gms7.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms7.location.LocationClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GooglePlayServicesClient extends com.briroto.android.hal.gms.common.GooglePlayServicesClient {

    /**
     * GooglePlayServicesClient.ConnectionCallbacks
     * Proxy object and methods
     */
    static Class<?> connectionCallbacksClass = null;
    private static Method connectedMethod = null;
    private static Method connectionSuspendedMethod = null;

    /**
     * GooglePlayServicesClient.OnConnectionFailedListener
     * Proxy object and methods
     */
    static Class<?> onConnectionFailedListenerClass = null;
    private static Method connectionFailedMethod = null;

    /**
     * Returns true when every lookup and the last nested init call complete without throwing; the
     * booleans returned by the nested init calls are not checked.
     */
    static public boolean init() {
        boolean result = false;
        try {
            // Init minimal required methods
            ConnectionResult.init();
            connectionCallbacksClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient$ConnectionCallbacks");
            connectedMethod = connectionCallbacksClass.getMethod("onConnected", Bundle.class);
            connectionSuspendedMethod = connectionCallbacksClass.getMethod("onConnectionSuspended", Integer.TYPE);
            onConnectionFailedListenerClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient$OnConnectionFailedListener");
            // onConnectionFailed takes the platform ConnectionResult type, which
            // ConnectionResult.init above must already have loaded.
            connectionFailedMethod = onConnectionFailedListenerClass.getMethod("onConnectionFailed", ConnectionResult._ConnectionResult);

            //  Call specific implementations init
            GoogleApiClient.init();
            ActivityRecognitionClient.init();
            LocationClient.init();

            // And last set flag as we are ready
            result = true;
        } catch (Throwable ex) {
            // Something failed
        }
        return result;
    }

    /**
     * GooglePlayServicesClient.ConnectionCallbacks
     * InvocationHandler implementation for the
     * GooglePlayServicesClient.ConnectionCallbacks
     */
    public static class ConnectionCallbacksProxy implements InvocationHandler {
        /**
         * Public create method
         * @param callbacks
         * @return
         */
        public static Object create(final com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks callbacks) {
            // The returned object implements the platform ConnectionCallbacks interface;
            // Builder.addConnectionCallbacks hands it to the library.
            return Proxy.newProxyInstance(connectionCallbacksClass.getClassLoader(),
                    new Class<?>[]{connectionCallbacksClass},
                    new ConnectionCallbacksProxy(callbacks));
        }

        /**
         * Constructor
         * @param callbacks
         */
        private ConnectionCallbacksProxy(final com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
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
                if (method.equals(connectedMethod)) {
                    // The Bundle is passed through as the platform supplied it.
                    callbacks.onConnected((Bundle) args[0]);
                } else if (method.equals(connectionSuspendedMethod)) {
                    // The suspension cause is mapped: 1 calls onDisconnected, 2 calls
                    // onNetworkLost, and any other value is dropped without a callback.
                    switch ((Integer)args[0]) {
                        case 1:
                            callbacks.onDisconnected();
                            break;
                        case 2:
                            callbacks.onNetworkLost();
                            break;
                    }
                } else {
                    // Any other method Proxy dispatches, such as hashCode, equals or toString, is
                    // invoked on the wrapped callbacks object.
                    return method.invoke(callbacks, args);
                }
            } catch (Throwable ex) {}
            // Both the void callbacks and any swallowed failure return null.
            return null;
        }

        /**
         * Callbacks
         */
        private com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks callbacks;
    }

    /**
     * GooglePlayServicesClient.OnConnectionFailedListener
     * InvocationHandler implementation for the
     * GooglePlayServicesClient.OnConnectionFailedListener
     */
    public static class OnConnectionFailedListenerProxy implements InvocationHandler {
        /**
         * Public create method
         * @param callback
         * @return
         */
        public static Object create(final com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener callback) {
            // The proxy implements the platform OnConnectionFailedListener interface and is
            // registered by Builder.addOnConnectionFailedListener.
            return Proxy.newProxyInstance(onConnectionFailedListenerClass.getClassLoader(),
                    new Class<?>[]{onConnectionFailedListenerClass },
                    new OnConnectionFailedListenerProxy(callback));
        }

        /**
         * Constructor
         * @param callback
         */
        private OnConnectionFailedListenerProxy(final com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener callback) {
            listener = callback;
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
                if (method.equals(connectionFailedMethod)) {
                    // The raw platform result is wrapped, so the listener reads the error code
                    // through ConnectionResult.getErrorCode.
                    listener.onConnectionFailed(new ConnectionResult(args[0]));
                } else {
                    // Methods other than the callback are forwarded to the wrapped listener
                    // object.
                    return method.invoke(listener, args);
                }
            } catch (Throwable ex) {}
            return null;
        }
        private com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener listener;
    }
}
