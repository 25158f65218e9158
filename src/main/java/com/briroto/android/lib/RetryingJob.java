package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonParser;
import com.briroto.android.lib.json.JsonParser;

/**
 * Runs the endpoints of an EndpointRunner in turn, each retried with growing delays until it gets
 * through or declines more tries. Subclasses set path, the server path the endpoint urls are built
 * on.
 */
abstract class RetryingJob extends HttpJob
{
    public RetryingJob(GBrirotoPrivate briroto, EndpointRunner runner)
    {
        _briroto = briroto;
        _runner = runner;
    }

    @Override
    public void onPreProcess()
    {
        GApiEndpoint endpoint = _runner.getEndpoint();
        if (null == endpoint)
        {
            // No endpoint to run: the job ends without a request.
            abort();
            return;
        }

        _httpConnection.setUrl(ApiRequest.buildUrl(_briroto.getServerPost().isSslEnabled(), path, endpoint));
        String post = endpoint.post();
        if (!Helpers.isEmpty(post))
        {
            // Only a request with a body is marked as JSON.
            _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));
        }
        _httpConnection.setRequestMethod(pickMethod(endpoint.methodType(), post));
        _httpConnection.setRequestData(post);
        Debug.dumpPackets(post);
    }

    @Override
    public void onProcessResponse()
    {
        if (isSucceeded())
        {
            String data = _httpConnection.getResponseDataString();
            Debug.dumpPackets(data);

            // A reply that is not JSON counts as a failed try
            GJsonParser parser = new JsonParser();
            // The current endpoint's handler reads the reply as it is parsed, and the parse result
            // decides success.
            parser.pushHandler(_runner.getEndpoint().getHandler(parser));
            _success = parser.parse(data);
            parser.clearStack();
        }
    }

    @Override
    public void onComplete()
    {
        super.onComplete();
        ((GNetworkManagerPrivate)_briroto.getNetworkManager()).requestCompleted(isSucceeded());

        // The network manager was told of this try, failed or not, before any retry or abort is
        // decided.
        if (!isSucceeded())
        {
            cancelIfNotRetryable(false);
        }
        else if (_runner.process())
        {
            // The next endpoint starts with a fresh count of failures and delays
            reset();
            runAgain();
        }
    }

    @Override
    public void onRetry()
    {
        super.onRetry();

        if (!isSucceeded())
        {
            // Here isRetry is true, so the endpoint can tell a repeated failure from the first.
            cancelIfNotRetryable(true);
        }
    }

    private void cancelIfNotRetryable(boolean isRetry)
    {
        GApiEndpoint endpoint = _runner.getEndpoint();
        // The endpoint decides from the failure count. Declining, or having no endpoint, cancels
        // the whole runner, not just this try.
        if ((null == endpoint) || !endpoint.shouldRetry(isRetry, _failures))
        {
            _runner.cancel();
            abort();
        }
    }

    /**
     * The server path (host and prefix, ending with "/") the endpoints are called on.
     */
    protected String path;

    private GBrirotoPrivate _briroto;
    private EndpointRunner _runner;
}
