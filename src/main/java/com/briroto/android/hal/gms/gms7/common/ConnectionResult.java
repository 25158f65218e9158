package com.briroto.android.hal.gms.gms7.common;

import java.lang.reflect.Method;

/**
 * Reflective wrapper for the Play Services ConnectionResult, so this code loads and runs without
 * that library on the classpath.
 */
public class ConnectionResult extends com.briroto.android.hal.gms.common.ConnectionResult {

    /**
     * ConnectionResult Class
     */
    static public Class<?> _ConnectionResult = null;
    static private Method errorCodeMethod = null;

    /**
     * Wrapped result object
     */
    private Object wrappedResult = null;


    /**
     * Constructor as wrapper for com.google.android.gms.common.ConnectionResult
     * @param connectionResult
     */
    public ConnectionResult(final Object connectionResult) {
        // Save wrapped
        wrappedResult = connectionResult;
    }

    static public boolean isSupported() {
        return (null != _ConnectionResult);
    }

    @Override
    public int getErrorCode() {
        // Falls back to 8 when the wrapped call fails
        int code = 8;
        // Any failure, including init() not having run, leaves the fallback code in place instead
        // of throwing.
        try { code = ((Integer)errorCodeMethod.invoke(wrappedResult, (Object[]) null)); } catch (Throwable ex) {}
        return code;
    }

    static public boolean init() {
        boolean result = false;
        try {
            // Init ConnectionResult
            _ConnectionResult = Class.forName("com.google.android.gms.common.ConnectionResult");
            // The class handle is set before this lookup, so isSupported() can report true even if
            // getErrorCode was not found.
            errorCodeMethod = _ConnectionResult.getMethod("getErrorCode", (Class[]) null);

            // And last set flag as we are ready
            result = true;
        } catch (Throwable ex) {
            // Something failed
        }
        return result;
    }

}
