package com.briroto.android.lib;

/**
 * Queues API endpoints on the server connection.
 */
interface GServerPostPrivate
{
    /**
     * Queues an endpoint; the second form takes one more boolean.
     */
    void invokeEndpoint(GApiEndpoint endpoint, boolean flag);

    void invokeEndpoint(GApiEndpoint endpoint, boolean flag, boolean flag2);
}
