package com.briroto.android.api;

/**
 * Checks whether the API is up, before an SDK object is created.
 */
public interface GApiStatus
{
    /**
     * Starts a check whose result goes to the listener; false when no check was started.
     */
    boolean checkStatus(GApiStatusListener listener);
}
