package com.briroto.android.lib;

import com.briroto.android.hal.GVector;

/**
 * A sequence of endpoints run one after the other by a RetryingJob. An endpoint whose process()
 * returns false has reported its outcome itself and ends the sequence.
 */
class EndpointRunner
{
    public EndpointRunner(GBrirotoPrivate briroto, JobListener listener, GVector<GApiEndpoint> endpoints)
    {
        _listener = listener;
        _endpoints = endpoints;
        _index = 0;
    }

    /**
     * The endpoint to run now, or null once the sequence is over.
     */
    public GApiEndpoint getEndpoint()
    {
        return (_index < _endpoints.size()) ? _endpoints.elementAt(_index) : null;
    }

    /**
     * Applies the response the current endpoint has parsed; true when another endpoint is to run.
     */
    public boolean process()
    {
        GApiEndpoint endpoint = getEndpoint();
        // Call only while getEndpoint() is not null; after the sequence ends there is no endpoint
        // to process.
        if (!endpoint.process())
        {
            // Moving past the end makes getEndpoint() null, so a later cancel() reports nothing
            // more. The listener hears at most one outcome.
            _index = _endpoints.size();
            _listener.reportError(endpoint.getError());
            _listener.runnerFailed(this);
            return false;
        }

        ++_index;
        // The last endpoint is done, so the whole sequence succeeded.
        if (null == getEndpoint())
        {
            _listener.runnerSucceeded(this);
            return false;
        }
        return true;
    }

    /**
     * Gives the sequence up: the current endpoint is cancelled.
     */
    public void cancel()
    {
        GApiEndpoint endpoint = getEndpoint();
        // After the sequence has ended this does nothing, so runnerFailed is never reported twice.
        if (null != endpoint)
        {
            endpoint.cancel();
            _index = _endpoints.size();
            _listener.runnerFailed(this);
        }
    }

    private JobListener _listener;
    private GVector<GApiEndpoint> _endpoints;
    private int _index;
}
