package com.briroto.android.lib;

/**
 * Hears how an EndpointRunner's run of endpoints ended.
 */
interface JobListener
{
    void runnerSucceeded(EndpointRunner runner);

    void runnerFailed(EndpointRunner runner);

    /**
     * Gets only an error text, without the runner it came from.
     */
    void reportError(String error);
}
