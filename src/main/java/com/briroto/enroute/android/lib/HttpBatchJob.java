package com.briroto.enroute.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.HttpJob;

//!
//!     This is a basic HTTP batch job. It runs the assigned set of queries as
//!     a single batch request.
//!
class HttpBatchJob extends HttpJob
{
    protected BatchQueue _batchQueue;
    private String _baseUrl;
    private String _accessToken;

    public HttpBatchJob(String baseUrl,
            String accessToken,
            BatchQueue batchQueue)
    {
        // Initialize
        _baseUrl = baseUrl;
        _accessToken = accessToken;
        _batchQueue = batchQueue;
    }

    @Override
    public void onPreProcess()
    {
        // Fetch the end points
        GVector<GApiCall> endpoints = _batchQueue.getEndpoints();
        int endpointsCount = endpoints.size();
        // An empty batch or a missing access token aborts the job before any request is made, and
        // onAbort then fails the queue.
        if (endpointsCount == 0 || Helpers.isEmpty(_accessToken))
        {
            // If there is nothing to do abort
            abort();
            return;
        }

        // Build the url
        StringBuilder url = new StringBuilder(256);
        url.append(Config.HTTPS());
        url.append(_baseUrl);
        url.append(Config.API_VERSION());
        url.append("batch");
        String urlStr = url.toString();

        // Set the information
        _httpConnection.setUrl(urlStr);
        _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));

        // Set the batch body
        String bodyStr = _batchQueue.getBodyBatch();
        // Method 2 is the same value LoginJob uses for its JSON POST body.
        _httpConnection.setRequestMethod(2);
        _httpConnection.setRequestData(bodyStr);

        setAuthorization(_accessToken);
    }

    @Override
    public void onProcessResponse()
    {
        // If the batch failed don't process
        if (!isSucceeded())
        {
            return;
        }

        String responseStr = _httpConnection.getResponseDataString();
        if (responseStr != null)
        {
            // Process the response
            _success = _batchQueue.parseBatch(responseStr);

            // Log a parsing failure
            if (!_success)
            {
                Helpers.log(5, "[http:batch]: failed with parsing error");
            }
        }
    }

    @Override
    public void onComplete()
    {
        // Standard complete
        super.onComplete();

        boolean success = isSucceeded();
        if (!success)
        {
            // Handle the auto retry
            handleRetry();
            return;
        }

        // Handle completion
        _batchQueue.handleBatchCompletion();
    }

    @Override
    public void onRetry()
    {
        super.onRetry();

        handleRetry();
    }

    /**
     * Endpoints that will not retry are reset and removed. Index and count are stepped back so the
     * element that shifts into slot i is not skipped.
     */
    private void handleRetry()
    {
        // Any of the endpoints might need to be retried
        GVector<GApiCall> endpoints = _batchQueue.getEndpoints();
        int endpointsCount = endpoints.size();
        for (int i = 0; i < endpointsCount; ++i)
        {
            // If the endpoint should not retry then drop it
            GApiCall endpoint = endpoints.elementAt(i);
            if (!endpoint.shouldRetry())
            {
                endpoint.reset();
                endpoints.removeElementAt(i);

                // Decrement the counters
                --i;
                --endpointsCount;
            }
        }

        // If there is nothing in the batch endpoints then abort
        if (endpoints.size() == 0)
        {
            abort();
            return;
        }
    }

    @Override
    public void onAbort()
    {
        super.onAbort();

        // Cleanup the queue
        _batchQueue.failBatch(true);
    }
}
