package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonParser;
import com.briroto.android.lib.json.JsonHandlerBasic;

/**
 * Base of the SDK's server API calls: a GET without body by default, whose JSON reply is parsed
 * by the handler the subclass keeps in _responseHandler.
 */
abstract class ApiRequest implements GApiEndpoint
{
    /**
     * The full url of the endpoint: the scheme, the server path (host and API prefix, ending with
     * "/") and the endpoint's own path and query.
     */
    public static String buildUrl(boolean secure, String path, GApiEndpoint endpoint)
    {
        StringBuilder url = new StringBuilder(256);
        url.append(secure ? StaticConfig.HTTPS() : "http://");
        // The path follows the scheme directly, so it must not carry a scheme of its own.
        url.append(path);
        // The endpoint appends its own path and query to the same builder.
        endpoint.url(url);
        return url.toString();
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public String post()
    {
        return null;
    }

    @Override
    public boolean userAgent()
    {
        return false;
    }

    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        return 0;
    }

    /**
     * By default an endpoint is tried until it gets through (the delays grow between tries).
     */
    @Override
    public boolean shouldRetry(boolean isRetry, int failures)
    {
        return true;
    }

    @Override
    public JsonHandlerBasic getHandler(GJsonParser parser)
    {
        // Points the handler at the parser it will read from before handing it out.
        _responseHandler.jsonStack = parser;
        return _responseHandler;
    }

    @Override
    public String getError()
    {
        // Both read what the handler stored while parsing the reply, so they mean nothing before a
        // parse.
        return _responseHandler.errorCode;
    }

    @Override
    public String getErrorDetail()
    {
        return _responseHandler.errorDetail;
    }

    /**
     * Parses the reply; subclasses replace it with a fresh one in cancel.
     */
    protected JsonResponseHandler _responseHandler;
}
