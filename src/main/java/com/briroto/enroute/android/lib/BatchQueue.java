package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.CoreTools;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/**
 * The BatchQueue class handles the queueing of batch api calls.
 * @hide
 */
class BatchQueue implements GCommon
{
    ////
    // members
    ////

    private GBatchListener _batchListener;

    /**
     * Calls sent in this batch; after completion this holds only the calls queued for retry.
     */
    private GVector<GApiCall> _endpoints;

    private String _result;

    private String _error;

    private String _accessToken;

    private GArray<GPrimitive> _batchResults;


    ////
    // public methods
    ////

    /**
     * Creates a BatchQueue
     * @param batchListener specifies a listener that should be notified of batch events
     * @param endpoints specifies the api calls to send in this batch
     */
    public BatchQueue(GBatchListener batchListener, GVector<GApiCall> endpoints)
    {
        _batchListener = batchListener;
        _endpoints = endpoints;
    }


    ////
    // public accessors
    ////

    public GVector<GApiCall> getEndpoints()
    {
        return _endpoints;
    }

    public void setEndpoints(GVector<GApiCall> endpoints)
    {
        _endpoints = endpoints;
    }

    public String getBodyBatch()
    {
        // first off, we need to create a JSON array of calls (endpoints) to batch
        GPrimitive endpointPrimitives = CoreFactory.createPrimitive(1);

        // now add each endpoint
        int endpointsCount = _endpoints.size();
        // Order matters: handleBatchCompletion pairs the response at index i with the endpoint at
        // index i.
        for(int endpointIndex = 0; endpointIndex < endpointsCount; endpointIndex++)
        {
            // get the endpoint at the current index
            GApiCall endpoint = _endpoints.elementAt(endpointIndex);

            // create the primitive, attach all the endpoint specific data, and add to the endpoint primitives
            GPrimitive endpointPrimitive = CoreFactory.createPrimitive(2);

            // add method
            int methodType = endpoint.methodType();
            endpointPrimitive.put(CoreFactory.createString("method"), CoreTools.httpMethodEnumToString(methodType));

            // add path
            StringBuilder urlBuilder = new StringBuilder(256);
            // The batch entry path is relative, for example "logs/submit" becomes
            // "api/v1/logs/submit".
            urlBuilder.append("api/v1/");
            urlBuilder.append(endpoint.url());
            endpointPrimitive.put(CoreFactory.createString("url"), urlBuilder.toString());

            // allow endpoint to attach any required data (i.e. post body)
            // this is already a primitive, so it is attached as is
            GPrimitive apiBody = endpoint.post();
            if(apiBody != null)
            {
                endpointPrimitive.put(CoreFactory.createString("body"), apiBody);
            }

            endpointPrimitives.put(endpointPrimitive);
        }

        // return the batch body in string form
        return CoreTools.primitiveToString(endpointPrimitives);
    }

    /**
     * Returns true whenever a "result" field is present, even for "failure"; false only for null,
     * unparsable or result-less input.
     */
    public boolean parseBatch(String responseStr)
    {
        boolean rc = false;

        // parse the response
        if(null != responseStr)
        {
            GPrimitive data = CoreTools.stringToPrimitive(responseStr);
            if(null != data)
            {
                // get the result type
                _result = data.getString(H.str("result"));
                if(null != _result)
                {
                    // On failure only the error is kept; any batch results from an earlier parse
                    // remain untouched.
                    if(_result.equals(H.str("failure")))
                    {
                        _error = data.getString(H.str("error"));
                        rc = true;
                    }
                    else
                    {
                        // do we have any results here?
                        if(_result.equals(H.str("ok")))
                        {
                            // A response reading "ok" with no body leaves _batchResults null,
                            // and completion fails each endpoint.
                            GPrimitive results = data.get(H.str("body"));
                            if(null != results)
                            {
                                _batchResults = results.getArray();
                            }
                        }
                        rc = true;
                    }
                }
            }
        }
        return rc;
    }

    public void handleBatchCompletion()
    {
        // Compares against a literal here, while parseBatch compares against H.str values.
        if(!Helpers.isEmpty(_result) && _result.equals("ok"))
        {
            GVector<GApiCall> toRetry = new GVector<GApiCall>();

            // hand each result to the matching endpoint
            int endpointsCount = _endpoints.size();
            for(int i = 0; i < endpointsCount; i++)
            {
                GApiCall endpoint = _endpoints.elementAt(i);
                String endpointUrl = endpoint.url();

                // An endpoint left without a response, or whose response has no body, fails.
                GPrimitive response = ((null != _batchResults) && (i < _batchResults.length())) ? _batchResults.at(i) : null;
                GPrimitive body = (null != response) ? response.get(H.str("body")) : null;
                if (null == body)
                {
                    endpoint.reset();
                    endpoint.processResult();
                    Helpers.log(4, endpointUrl + " failed with no response");
                    continue;
                }
                boolean endpointSuccess = true;
                long code = response.getLong(H.str("code"));

                // let the endpoint parse its own response
                endpoint.parseResponse(body);


                // An endpoint whose result is null is neither completed nor retried, and is
                // dropped from the retry list.
                String result = endpoint.getResult();
                if(null != result)
                {
                    if(!result.equals("ok"))
                    {
                        endpointSuccess = false;

                        // Retried endpoints skip processResult, so their completion handlers do
                        // not run yet.
                        if(result.equals("retry"))
                        {
                            toRetry.addElement(endpoint);
                            Helpers.log(3, endpointUrl + " needs to be retried");
                            continue;
                        }
                        else if(result.equals("failure") && code >= 500L)
                        {
                            toRetry.addElement(endpoint);
                            Helpers.log(3, endpointUrl + " failed with status code " + Helpers.toString(code) + " and needs to be retried.");
                            continue;
                        }
                        else if(result.equals("rate_limited"))
                        {
                            // Rate-limited calls are dropped: not retried and not completed.
                            Helpers.log(3, endpointUrl + " was rate limited");
                            continue;
                        }
                        else
                        {
                            // for all other results, we should proceed to complete, marking as a failure
                            endpoint.processResult();
                        }
                    }
                    else
                    {
                        // result is ok, call completion handlers
                        endpoint.processResult();
                    }

                    if(endpointSuccess)
                    {
                        Helpers.log(3, endpointUrl + " succeeded");
                    }
                    else
                    {
                        Helpers.log(4, endpointUrl + " failed with error: " + endpoint.getError());
                    }
                }
            }

            // set the list to the endpoints that need to be retried
            _endpoints = toRetry;

            // call the handler for batch completed.
            _batchListener.batchCompleted(Helpers.wrapThis(this));
        }
        else
        {
            // the entire batch failed
            Helpers.log(4, "BatchQueue: batch failed with error: " + Helpers.safeStr(_error));

            // With no error text the listener is not told, so a batch without a result fails
            // silently.
            if(!Helpers.isEmpty(_error))
            {
                // Report to listener
                _batchListener.batchFailed(Helpers.wrapThis(this));

                // If we detect an invalid token then let user know
                if(_error.equals("invalid_token"))
                {
                    // _accessToken is never assigned in this class, so the listener receives
                    // whatever value it holds.
                    _batchListener.sessionFailed(_accessToken);
                }
            }
        }
    }

    /**
     * clearEndpoints is not read; the endpoints stay as they are.
     */
    public void failBatch(boolean clearEndpoints)
    {
        _batchListener.batchFailed(Helpers.wrapThis(this));
    }
}
