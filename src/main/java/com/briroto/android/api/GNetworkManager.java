package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * Network state and free-form HTTP requests through the SDK's job queue; reports on listener 5.
 */
public interface GNetworkManager extends GEventSink
{
    boolean isInitialDataReceived();

    boolean isNetworkError();

    int getPushAvailability();

    /**
     * Queues an HTTP request given as a map with at least "url"; false when not started or
     * without a url. The response comes back as event 256 on listener 5.
     */
    boolean issueHttpRequest(GPrimitive request);
}
