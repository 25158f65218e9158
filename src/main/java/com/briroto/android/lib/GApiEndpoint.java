package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonParser;
import com.briroto.android.lib.json.JsonHandlerBasic;

/**
 * One call of the SDK's server API, as the server post runs it.
 */
interface GApiEndpoint
{
    /**
     * Appends the path (and any query) of the call; true when a query string was started.
     */
    boolean url(StringBuilder url);

    int methodType();

    /**
     * The request body, or null.
     */
    String post();

    /**
     * Whether the request carries the SDK's user agent.
     */
    boolean userAgent();

    /**
     * Applies the parsed response; false when the server reported an error.
     */
    boolean process();

    /**
     * Implementations drop their response handler here so that a late response cannot reach the
     * old one.
     */
    void cancel();

    /**
     * How the given endpoint relates to this one: 0 unrelated, 3 a general sync (SyncEndpoint),
     * 4 the same request.
     */
    int shouldAdd(GApiEndpoint endpoint);

    /**
     * @param isRetry true when asked before a retry, false after a failed run
     * @param failures the failures so far
     */
    boolean shouldRetry(boolean isRetry, int failures);

    /**
     * The handler that parses the response.
     */
    JsonHandlerBasic getHandler(GJsonParser parser);

    /**
     * Read after process() returns false; EndpointRunner reports it to its listener.
     */
    String getError();

    String getErrorDetail();
}
