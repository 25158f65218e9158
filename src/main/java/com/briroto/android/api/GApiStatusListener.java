package com.briroto.android.api;

/**
 * Receives the result of an API status check.
 */
public interface GApiStatusListener
{
    /**
     * @param active true when the API is up
     */
    void statusUpdated(boolean active);
}
