/*
 * Tracks network health and push availability, queues external HTTP requests as jobs on the
 * briroto's job queue, and reports changes as events through a CommonSink. start must run before
 * issueHttpRequest or requestCompleted have any effect, since both check _briroto; stop drops all
 * listeners and the reference. requestCompleted counts consecutive failures: the fourth failure
 * emits code 1, and the first success after that emits code 2. Each HttpRequestJob builds a
 * connection from the request primitive, judges the response by its criterion bits and reports
 * code 256 through the network manager.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Implementation of network manager.
 *
 */
class NetworkManager implements GNetworkManagerPrivate {

    public NetworkManager()
    {
        sink = new CommonSink(Helpers.staticString("NetworkManager"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInitialDataReceived()
    {
        return initialDataReceived;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNetworkError()
    {
        // The error state begins at the fourth consecutive failure: a count of 3 gives false and 4
        // gives true. Any success resets the count to 0.
        return (3 < failureCount);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPushAvailability()
    {
        return pushAvailability;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean issueHttpRequest(/*Priv:*/GPrimitive request)
    {
        // make sure request is valid
        boolean success = false;
        // The request must be a type 2 primitive with a url key; otherwise nothing is queued. True
        // only means the job was queued, not that the HTTP call succeeded.
        if (null != _briroto && null != request && 2 == request.type() &&
            request.hasKey(Helpers.staticString("url")))
        {
            // issue request
            HttpRequestJob job = new HttpRequestJob(_briroto, request);
            _briroto.getJobQueue().addJob(job);
            success = true;
        }

        // return success
        return success;
    }

    // Internal methods
    /**
     * {@inheritDoc}
     */
    @Override
    public void start(/*Priv:*/GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // pushAvailability starts at 1, so this first check fires an event only if the platform
        // reports a different value.
        updatePushAvailability();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop()
    {
        // Listeners are dropped before the briroto reference is cleared, so no listener receives
        // events after stop.
        sink.removeAllListeners();
        _briroto = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePushAvailability()
    {
        int currentPushAvailability = Platform.getPushAvailability();
        // An event with code 1024 fires only on a change, so repeated calls with the same platform
        // value stay silent.
        if (pushAvailability != currentPushAvailability)
        {
            pushAvailability = currentPushAvailability;
            // May run before start with a null briroto passed to listeners.
            eventsOccurred(_briroto, 5, 1024, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestCompleted(boolean success)
    {
        // Results arriving after stop are ignored entirely, so neither the failure count nor the
        // initial data flag changes while no briroto is attached.
        if (null != _briroto)
        {
            boolean networkError;
            if (!success)
            {
                failureCount++;
                // The equality check makes the event and the log entry fire once per run of
                // failures, at the fourth; the fifth and later failures only increment the count.
                if (4 == failureCount)
                {
                    eventsOccurred(_briroto, 5, 1, null);
                    _briroto.getDiagnosticsManager().logEvent(Helpers.staticString("network"), Helpers.staticString("state"), Helpers.staticString("failing"));
                }
            }
            else
            {
                initialDataReceived = true;
                // The error state must be captured before the count is reset, or the recovery
                // event could never fire.
                networkError = (3 < failureCount);
                failureCount = 0;
                if (networkError)
                {
                    eventsOccurred(_briroto, 5, 2, null);
                    _briroto.getDiagnosticsManager().logEvent(Helpers.staticString("network"), Helpers.staticString("state"), Helpers.staticString("recovered"));
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addListener(/*Std:*/GEventListener listener)
    {
        return sink.addListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeListener(/*Std:*/GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void eventsOccurred(/*Std:*/GBriroto briroto, int flags, int code, Object extra)
    {
        // The issuer passed to listeners is this manager wrapped, not the briroto, which is passed
        // on separately and may be null.
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, flags, code, extra);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasContext(long uid)
    {
        return sink.hasContext(uid);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void associateContext(long uid, Object context)
    {
        sink.associateContext(uid, context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getContext(long uid)
    {
        return sink.getContext(uid);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearContext(long uid)
    {
        sink.clearContext(uid);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deriveContext(/*Std:*/GEventSink source)
    {
        sink.deriveContext(source);
    }

    // HttpRequestJob class
    /**
     * A custom HTTP job for issuing external HTTP requests.
     */
    private static class HttpRequestJob extends HttpJob
    {
        // Constructors
        public HttpRequestJob(GBrirotoPrivate briroto, GPrimitive request)
        {
            // The job keeps its own briroto reference, so it can still report after the manager's
            // reference is cleared.
            _briroto = briroto;
            this.request = request;
        }

        // HttpJob methods
        /**
         * {@inheritDoc}
         */
        @Override
        public void onPreProcess()
        {
            GPrimitive temp;
            String key;
            String value;

            // url is required
            _httpConnection.setUrl(request.getString(Helpers.staticString("url")));

            // method
            temp = request.get(Helpers.staticString("method"));
            if (null != temp)
            {
                // The method value is read as a long and narrowed to int.
                _httpConnection.setRequestMethod((int)temp.getLong());
            }

            // headers
            GPrimitive headers = request.get(Helpers.staticString("headers"));
            // Headers are applied only when they form a type 2 map, and each value is read as a
            // string.
            if (null != headers && 2 == headers.type())
            {
                Enumeration<String> enumer = headers.getKeys();
                while (enumer.hasMoreElements())
                {
                    key = enumer.nextElement();
                    value = headers.getString(key);
                    _httpConnection.setRequestHeader(key, value);
                }
            }

            // body
            temp = request.get(Helpers.staticString("body"));
            if (null != temp)
            {
                String jsonRequest = null;
                // Types 1 and 2 are serialized to JSON and type 32 is sent as it is. Any other
                // type, or an empty result, leaves the request without a body.
                switch (temp.type())
                {
                    case 1:
                    case 2:
                        jsonRequest = JsonSerializer.toString(temp);
                        break;
                    case 32:
                        jsonRequest = temp.getString();
                        break;
                }

                if (!Helpers.isEmpty(jsonRequest))
                {
                    _httpConnection.setRequestData(jsonRequest);
                }
            }

            // dump packets
            if (Debug.getLevel() <= 2)
            {
                // The whole request primitive is dumped, including its headers and body.
                String jsonRequest = JsonSerializer.toString(request);
                Debug.dumpPackets(jsonRequest);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onProcessResponse()
        {
            // default response is success
            _success = true;

            // start building response to notify client of result
            response = new Primitive(2);
            response.put(Helpers.staticString("request"), request);
            response.put(Helpers.staticString("code"), _responseCode);

            // check the status code
            int type = (int)request.getLong(Helpers.staticString("criterion"));
            // Bit 1 accepts any positive code and takes priority over bit 2, which requires 2xx.
            // With neither bit set, success stays true whatever the code is. Example: criterion 2
            // with code 404 fails with reason invalid_code.
            if ((type & 1) != 0)
            {
                _success = (_responseCode > 0);
            }
            else if ((type & 2) != 0)
            {
                _success = (_responseCode >= 200 && _responseCode < 300);
            }
            if (!_success)
            {
                response.put(Helpers.staticString("reason"), Helpers.staticString("invalid_code"));
            }
            else
            {
                // if expecting json back, check if its valid
                if ((type & 0x20) != 0)
                {
                    // Bit 0x20 needs a body that parses as JSON, which is stored under body as a
                    // primitive; it takes priority over 0x10. Example: criterion 0x22, code 200
                    // and a non-JSON body ends with reason invalid_body.
                    _success = false;
                    String responseResult = _httpConnection.getResponseDataString();
                    if (null != responseResult)
                    {
                        GPrimitive responseJson = JsonSerializer.toPrimitive(responseResult);
                        if (null != responseJson)
                        {
                            _success = true;
                            response.put(Helpers.staticString("body"), responseJson);
                        }
                    }
                }
                else if ((type & 0x10) != 0)
                {
                    // Bit 0x10 accepts any non-null response string and stores it unparsed.
                    _success = false;
                    String responseResult = _httpConnection.getResponseDataString();
                    if (null != responseResult)
                    {
                        _success = true;
                        response.put(Helpers.staticString("body"), responseResult);
                    }
                }
                if (!_success)
                {
                    response.put(Helpers.staticString("reason"), Helpers.staticString("invalid_body"));
                }
                else
                {
                    if (Debug.getLevel() <= 2)
                    {
                        String jsonResponse = JsonSerializer.toString(response);
                        Debug.dumpPackets(jsonResponse);
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean checkResponse(int flags, int error)
        {
            // Every response is accepted here, so the code and body checks happen only in
            // onProcessResponse.
            return true;
        }

        /**
         * Reports only while the briroto is started; if it has stopped, the result is dropped
         * silently.
         */
        @Override
        public void onComplete()
        {
            // inherited
            super.onComplete();

            // make sure briroto is still ok
            if (_briroto.isStarted())
            {
                // check for retry limits
                if (!_success)
                {
                    int retries = (int)request.getLong(Helpers.staticString("retries"));
                    // With retries of -1 the job never reports a failure. Otherwise it waits while
                    // retries >= the inherited _failures count. Example: with retries 2 it waits
                    // at 1 and 2 failures, then aborts and reports at 3.
                    if (-1 == retries || retries >= _failures)
                    {
                        // retries remain, do not report yet
                        return;
                    }

                    // out of retries, give up
                    abort();
                }

                // notify client of network operation result
                response.put(Helpers.staticString("success"), _success);
                // The response carries the request, the code, success, and either body or reason;
                // successful responses report at once.
                _briroto.getNetworkManager().eventsOccurred(_briroto, 5, 256, response);
            }
        }

        // Private data
        private GBrirotoPrivate _briroto;
        private GPrimitive request;
        private GPrimitive response;
    }

    // Private data
    private GBrirotoPrivate _briroto;
    private boolean initialDataReceived = false;
    /**
     * Consecutive failed requests; reset by the first success.
     */
    private int failureCount = 0;
    /**
     * Last platform push availability seen; compared on each update to detect changes.
     */
    private int pushAvailability = 1;
    private CommonSink sink;
}
