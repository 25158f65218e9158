/*
 * Base for every server call here; subclasses override url and, where needed, the method, body and
 * response handling. parseResponse reads the response's result field and keeps the body when it is
 * ok or the error text when it is failure. processResult then sends the body to process or the
 * error to error, and these reach the listener's complete or failed. reset clears that parsed
 * state. The listener classes give empty callbacks and a tracking manager field for subclasses to
 * fill.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.enroute.android.api.GEnRouteManager;

class ApiCall implements GApiCall
{
    public interface GApiCallListener extends GCommon
    {
        void complete(Object result, Object extra);
        void failed(String reason);
    }

    public static class ApiListenerBase implements GApiCallListener
    {
        @Override
        public void complete(Object result, Object extra)
        {
            // Override in subclasses!
        }

        @Override
        public void failed(String reason)
        {
            // Override in subclasses!
        }

        /**
         * ApiListenerBase never sets this itself. ApiListener fills it from its constructor, and
         * AgentManager's tasks assign it directly.
         */
        protected GEnRouteManager _trackingManager;
    }

    public static class ApiListener extends ApiListenerBase
    {
        public ApiListener(GEnRouteManager trackingManager)
        {
            _trackingManager = trackingManager;
        }
    }

    /**
     * Defaults that subclasses keep unless they override them: batching allowed, method 1, JSON
     * content type, no body and retry allowed.
     */
    @Override
    public boolean canBatch()
    {
        return true;
    }

    @Override
    public String url()
    {
        return null; // Override in subclasses
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public String contentType()
    {
        return StaticStrings.str("application/json");
    }

    @Override
    public GPrimitive post()
    {
        return null; // Override in subclasses
    }

    @Override
    public byte[] postData()
    {
        return null; // Override in subclasses
    }

    @Override
    public int postDataLength()
    {
        return 0; // Override in subclasses
    }

    @Override
    public boolean shouldRetry()
    {
        return true;
    }

    @Override
    public void reset()
    {
        _result = null;
        _body = null;
        _error = null;
        _response = null;
    }

    @Override
    public String getResult()
    {
        return _result;
    }

    @Override
    public String getError()
    {
        return _error;
    }

    /**
     * A result other than ok or failure leaves both body and error null. An ok whose body lookup
     * gives null does the same. In both cases processResult calls failed with a null reason.
     */
    @Override
    public void parseResponse(GPrimitive response)
    {
        _response = response;
        _result = _response.getString(StaticStrings.str("result"));
        if (!Helpers.isEmpty(_result))
        {
            if (_result.equals("ok"))
            {
                _body = _response.get(StaticStrings.str("body"));
            }
            else if (_result.equals("failure"))
            {
                _error = _response.getString(StaticStrings.str("error"));
            }
        }
    }

    @Override
    public void processResult()
    {
        if (_body != null)
        {
            process(_body);
        }
        else
        {
            error(_error);
        }
    }

    /**
     * The default success path passes the body straight through as result with no extra.
     * Subclasses that parse the body override this.
     */
    public void process(GPrimitive body)
    {
        if (_listener != null)
        {
            _listener.complete(body, null);
        }
    }

    /**
     * A call with no listener drops both outcomes without notice.
     */
    public void error(String reason)
    {
        if (_listener != null)
        {
            _listener.failed(reason);
        }
    }

    private GPrimitive _body, _response;
    private String _error, _result;
    protected GApiCallListener _listener;
}
