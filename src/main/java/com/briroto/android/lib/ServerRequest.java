package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * A card-API endpoint: queued on the server post like any ApiRequest, it keeps the reply's
 * "response" and "meta" and hands them to its callback; "meta" carries the error code and, for
 * "?activity=true" calls, the card's recent "activity".
 */
abstract class ServerRequest extends ApiRequest
{
    public interface RequestCallback
    {
        void onSuccess(ServerRequest request, GPrimitive response);

        /**
         * @param meta the reply's meta object ("activity" holds events the call produced)
         */
        void onSuccess(ServerRequest request, GPrimitive response, GPrimitive meta);

        /**
         * @param errorCode the server's error code ("invalid_access", ...), empty when the call
         *        itself failed
         */
        void onError(ServerRequest request, String errorCode);
    }

    public ServerRequest()
    {
        _response = new JsonResponseParser(true, true);
        _responseHandler = _response;
    }

    @Override
    public boolean process()
    {
        GPrimitive meta = _response.getMeta();
        // Any result but "ok" reports to the callback and returns false.
        if (!Helpers.safeEquals(_response.result, Helpers.staticString("ok")))
        {
            reportError();
            return false;
        }

        if (null != _callback)
        {
            // Only the overload with meta is called here.
            _callback.onSuccess(this, _response.getResponse(), meta);
        }
        return true;
    }

    /**
     * The call is given up: the callback learns of it, and a fresh parser replaces the used one.
     */
    @Override
    public void cancel()
    {
        reportError();
        // The fresh parser lets a later try start from an empty reply.
        _response = new JsonResponseParser(true, true);
        _responseHandler = _response;
    }

    private void reportError()
    {
        if (null != _callback)
        {
            _callback.onError(this, Helpers.safeStr(_response.errorCode));
        }
    }

    protected RequestCallback _callback;

    private JsonResponseParser _response;
}
