/*
 * Wraps the platform GoogleApiClient, its Builder, PendingResult, Status and ResultCallback
 * entirely through reflection, so the code runs without the library linked at build time. init()
 * looks up every class and Method once and stores them in static fields. Each instance method and
 * static helper then invokes those handles and swallows any failure, either returning a fallback
 * value or doing nothing. create() drives the Builder chain, which turns the caller's listener
 * interfaces into dynamic proxies of the platform listener types. init() reads the listener
 * classes from GooglePlayServicesClient, so those must be loaded before it runs.
 */
package com.briroto.android.hal.gms.gms7.common;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GoogleApiClient {

    /**
     * GoogleApiClient Class
     */
    public static Class<?> _GoogleApiClient = null;
    /**
     * Both handles stay null until init() succeeds; until then connect and disconnect throw inside
     * their catch and do nothing.
     */
    private static Method connectMethod = null;
    private static Method disconnectMethod = null;

    /**
     * Wrapped client object
     */
    private Object wrappedClient = null;

    /**
     * Constructor as wrapper for com.google.android.gms.common.api.GoogleApiClient
     * @param client
     */
    protected GoogleApiClient(final Object client) {
        wrappedClient = client;
    }

    /**
     * Exposes the raw platform client so the location wrappers can pass it as the first argument
     * of their reflective API calls.
     */
    public Object getSelf() {
        return wrappedClient;
    }

    public void connect() {
        // Any failure, including a null handle or a null wrapped client, is swallowed, so the
        // caller gets no signal that connecting did not start.
        try { connectMethod.invoke(wrappedClient, (Object[])null); } catch(Throwable ex) {}
    }

    public void disconnect() {
        try { disconnectMethod.invoke(wrappedClient, (Object[])null); } catch(Throwable ex) {}
    }

    /**
     * PendingResult
     */
    private static Class<?> pendingResultClass = null;
    /**
     * await blocks until the pending result is ready; setResultCallback instead registers a
     * ResultCallback proxy that is called later.
     */
    private static Method awaitMethod = null;
    private static Method setResultCallbackMethod = null;

    /**
     * Status
     */
    private static Class<?> statusClass = null;
    private static Method getStatusCodeMethod = null;
    private static Method isSuccessMethod = null;

    /**
     * Blocks the calling thread on PendingResult.await, then reads the status code of the returned
     * Status. If either reflective call throws, 13 is returned unchanged; for example, before
     * init() runs, awaitMethod is null and the result is 13.
     */
    static public int awaitPendingResultStatus(final Object pendingResult) {
        int status = 13;
        try {
            Object statusCode = awaitMethod.invoke(pendingResult, (Object[])null);
            status = (Integer)getStatusCodeMethod.invoke(statusCode, (Object[])null);;
        } catch (Throwable ex) {}
        return status;
    }

    /**
     * Asynchronous counterpart of awaitPendingResultStatus: it wraps the listener in a
     * ResultCallback proxy, so the status code arrives later through
     * OnStatusCallbackListener.onResult. Failures leave the callback unregistered without notice.
     */
    static public void setCallbackPendingResultStatus(final Object pendingResult, final OnStatusCallbackListener callback) {
        try {
            setResultCallbackMethod.invoke(pendingResult, ResultCallbackHandler.create(callback));
        } catch (Throwable ex) {}
    }

    public static boolean isSupported() {
        return (null != _GoogleApiClient);
    }

    /**
     * _GoogleApiClient is assigned first, so once the class has been found, later calls skip every
     * lookup here, including any that did not complete.
     */
    static public void init() {
        if (null == _GoogleApiClient) {
            try {
                // Init GoogleApiClient
                _GoogleApiClient = Class.forName("com.google.android.gms.common.api.GoogleApiClient");
                connectMethod = _GoogleApiClient.getMethod("connect", (Class[])null);
                disconnectMethod = _GoogleApiClient.getMethod("disconnect", (Class[])null);

                // Init PendingResult
                pendingResultClass = Class.forName("com.google.android.gms.common.api.PendingResult");
                // ResultCallback must be resolved before setResultCallback is looked up, because
                // it is that method's parameter type.
                resultCallbackClass = Class.forName("com.google.android.gms.common.api.ResultCallback");
                statusClass = Class.forName("com.google.android.gms.common.api.Status");
                awaitMethod = pendingResultClass.getMethod("await", (Class[])null);
                setResultCallbackMethod = pendingResultClass.getMethod("setResultCallback", resultCallbackClass);

                // Init Status
                getStatusCodeMethod = statusClass.getMethod("getStatusCode");
                isSuccessMethod = statusClass.getMethod("isSuccess");

                // Init ResultCallback
                resultCallbackClass.getMethods();
                // onResult is declared with the Result parameter type, so Result must be loaded to
                // find it. hashCode and equals come from Object because Proxy dispatches those
                // calls with Object's Method objects, and ResultCallbackHandler compares against
                // those.
                Class resultClass = Class.forName("com.google.android.gms.common.api.Result");
                onResultMethod = resultCallbackClass.getMethod("onResult", resultClass);
                hashCodeMethod = Object.class.getMethod("hashCode", (Class[])null);
                equalsMethod = Object.class.getMethod("equals", Object.class);

                // Init GoogleApiClient.Builder
                Builder._class = Class.forName("com.google.android.gms.common.api.GoogleApiClient$Builder");
                // These Builder lookups need GooglePlayServicesClient.connectionCallbacksClass and
                // onConnectionFailedListenerClass to be non-null; GooglePlayServicesClient.init
                // sets both before it calls this method.
                Builder.builderConstructor = Builder._class.getConstructor(Context.class);
                Builder._Api = Class.forName("com.google.android.gms.common.api.Api");
                Builder.addApiMethod = Builder._class.getMethod("addApi", Builder._Api);
                Builder.addConnectionCallbacksMethod = Builder._class.getMethod("addConnectionCallbacks", GooglePlayServicesClient.connectionCallbacksClass);
                Builder.addOnConnectionFailedListenerMethod = Builder._class.getMethod("addOnConnectionFailedListener", GooglePlayServicesClient.onConnectionFailedListenerClass);
                Builder.buildMethod = Builder._class.getMethod("build", (Class[])null);
            } catch (Throwable ex) {}
        }
    }

    /**
     * @param api
     * @param connectionCallbacks
     * @param onConnectionFailedListener
     * @return
     */
    static public GoogleApiClient create(final Context context,
                                  final Object api,
                                  final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                                  final GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener) {
        // Each Builder step swallows its own failure and returns the same Builder, so the chain
        // always reaches build(). The result is null only when build() throws.
        GoogleApiClient client = null;
        try {
            client = new Builder(context)
                    .addApi(api)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(onConnectionFailedListener)
                    .build();
        } catch (Throwable ex) {}
        return client;
    }

    /**
     * Reflective wrapper for GoogleApiClient.Builder
     */
    static public class Builder {
        /**
         * These handles are filled in by GoogleApiClient.init, not by Builder itself; _Api is the
         * parameter type used to find addApi.
         */
        static public Class<?> _class = null;
        static private Constructor<?> builderConstructor = null;
        static private Method addApiMethod = null;
        static private Method addConnectionCallbacksMethod = null;
        static private Method addOnConnectionFailedListenerMethod = null;
        static private Method buildMethod = null;

        static public Class<?> _Api = null;

        /**
         * Wrapped Builder object
         */
        private Object wrappedBuilder = null;

        /**
         * @param context
         */
        public Builder(final Context context) {
            // When the constructor handle is missing or throws, wrappedBuilder stays null, every
            // later step fails silently, and build() returns null.
            try { wrappedBuilder = builderConstructor.newInstance(context); } catch (Throwable ex) {}
        }

        public GoogleApiClient build() {
            GoogleApiClient client = null;
            try {
                // The built platform client is wrapped at once, so callers reach the raw object
                // only through getSelf().
                client = new GoogleApiClient(buildMethod.invoke(wrappedBuilder, (Object[])null));
            } catch (Throwable ex) {}
            return client;
        }

        /**
         * @param api
         * @return
         */
        public Builder addApi(final Object api) {
            try { addApiMethod.invoke(wrappedBuilder, api); } catch (Throwable ex) {}
            return this;
        }

        /**
         * @param listener
         * @return
         */
        public Builder addConnectionCallbacks(final GooglePlayServicesClient.ConnectionCallbacks listener) {
            // The listener is converted to a proxy implementing the platform ConnectionCallbacks
            // interface, and that proxy dispatches back into the listener.
            try { addConnectionCallbacksMethod.invoke(wrappedBuilder, GooglePlayServicesClient.ConnectionCallbacksProxy.create(listener)); } catch (Throwable ex) {}
            return this;
        }

        /**
         * @param listener
         * @return
         */
        public Builder addOnConnectionFailedListener(final GooglePlayServicesClient.OnConnectionFailedListener listener) {
            // The connection-failure listener gets the same conversion; its proxy wraps the
            // platform ConnectionResult before handing it on.
            try { addOnConnectionFailedListenerMethod.invoke(wrappedBuilder, GooglePlayServicesClient.OnConnectionFailedListenerProxy.create(listener)); } catch (Throwable ex) {}
            return this;
        }
    }


    /**
     * ResultCallback
     */
    private static Class<?> resultCallbackClass = null;
    private static Method onResultMethod = null;
    private static Method hashCodeMethod = null;
    private static Method equalsMethod = null;
    /**
     * Adapts OnStatusCallbackListener to the platform ResultCallback interface. Each onResult call
     * is turned into a status code, and equals and hashCode follow the wrapped listener, so two
     * proxies over equal listeners compare equal.
     */
    private static class ResultCallbackHandler implements InvocationHandler {
        /**
         * Public create method
         * @param callback
         * @return
         */
        public static Object create(final OnStatusCallbackListener callback) {
            // Uses the ResultCallback class loader so the proxy type is the one the library's
            // setResultCallback accepts.
            return Proxy.newProxyInstance(resultCallbackClass.getClassLoader(),
                    new Class<?>[]{ resultCallbackClass },
                    new ResultCallbackHandler(callback));
        }

        /**
         * Constructor
         * @param callback
         */
        private ResultCallbackHandler(final OnStatusCallbackListener callback) {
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
                // Method.equals compares declaring class, name and parameter types, so only the
                // interface's onResult handle matches here.
                if (method.equals(onResultMethod)) {
                    // The status code is read from the result object passed by the platform; if
                    // that lookup fails, the catch swallows it and the listener is not called.
                    listener.onResult((Integer)getStatusCodeMethod.invoke(args[0], (Object[])null));
                } else if (method.equals(hashCodeMethod)) {
                    // The value is returned boxed; the proxy unboxes it as the int result of
                    // hashCode.
                    return listener.hashCode();
                } else if (method.equals(equalsMethod)) {
                    try {
                        // The other object must itself be a proxy using this handler. For example,
                        // equals(new Object()) reaches getInvocationHandler, which rejects a
                        // non-proxy and throws, so the answer is false.
                        ResultCallbackHandler one = (ResultCallbackHandler)Proxy.getInvocationHandler(args[0]);
                        return listener.equals(one.listener);
                    } catch (Exception ex) {
                        return false;
                    }
                } else {
                    return method.invoke(resultCallbackClass, args);
                }
            } catch (Throwable ex) {}
            // Reached after onResult, which is void, and after any swallowed failure.
            return null;
        }
        private OnStatusCallbackListener listener;
    }

    /**
     * Interface used to receive pending result status codes
     *
     */
    public interface OnStatusCallbackListener {
        /**
         * Receives the raw status code read by getStatusCode from the platform result object.
         */
        void onResult(int statusCode);
    }
}
