package com.briroto.android.lib;

import com.briroto.android.hal.GHttpConnection;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

/**
 * A job that makes one HTTP request per run. Subclasses set the request up in onPreProcess and
 * read the response in onProcessResponse, both on a worker thread; onComplete then runs on the
 * handler. A run that did not succeed is retried with a growing delay once onComplete (of this
 * class) has run, unless the job was aborted meanwhile.
 */
public abstract class HttpJob extends JobBase
{
    public HttpJob()
    {
        // There is one backoff per job, so the delays grow across the retries of this job and
        // start again only with reset.
        _backOffPolicy = new RetryBackoff();
    }

    /**
     * Sets the request up: the url first, then the method, headers and body.
     */
    public abstract void onPreProcess();

    /**
     * Reads the response; _success holds what checkResponse decided and may be changed here.
     */
    public void onProcessResponse()
    {
    }

    /**
     * Whether the response counts as a success before it is read: by default any 2xx status.
     */
    public boolean checkResponse(int status, int contentLength)
    {
        // For example, 204 counts as a success, while 304 and 404 do not.
        return (status >= 200) && (status < 300);
    }

    public boolean isSucceeded()
    {
        return _success;
    }

    /**
     * Sends the access token with the request (as "Authorization: Bearer token"). It may be
     * called before the job is queued or from onPreProcess.
     */
    public void setAuthorization(String token)
    {
        _authorization = token;
    }

    /**
     * The HTTP method for an endpoint's method type: a body always goes by POST.
     */
    public int pickMethod(int methodType, String post)
    {
        if ((1 == methodType) && !Helpers.isEmpty(post))
        {
            return 2;
        }
        return methodType;
    }

    @Override
    public void onProcess()
    {
        // These are cleared at each run, as the same job object runs again on every retry.
        _success = false;
        _responseCode = 0;

        // This is set before the try so that abort, from another thread, can close the connection
        // while the request is under way.
        _httpConnection = HalFactory.createHttpConnection();
        try
        {
            onPreProcess();
            if (isAborted())
            {
                // Returning here still closes the connection in finally, but skips the failure
                // count, so an aborted run is not a failure.
                return;
            }

            _httpConnection.setConnectTimeout(_backOffPolicy.getOsConnectTimeout());
            _httpConnection.setReadTimeout(_backOffPolicy.getOsReadTimeout());
            if (!Helpers.isEmpty(_authorization))
            {
                _httpConnection.setRequestHeader(Helpers.staticString("Authorization"),
                        Helpers.staticString("Bearer ") + _authorization);
            }

            _httpConnection.establish();
            _responseCode = _httpConnection.getResponseCode();
            // Reading the length reads the body, which stays available after the close below
            int contentLength = _httpConnection.getResponseDataLength();
            // A job aborted during the request keeps _success false and does not read the
            // response.
            if (!isAborted())
            {
                _success = checkResponse(_responseCode, contentLength);
                onProcessResponse();
            }
        }
        catch (Exception e)
        {
            Debug.ex(e, false);
            // Any exception, including one thrown from a subclass hook, makes the run a failure.
            _success = false;
        }
        finally
        {
            _httpConnection.close();
        }

        if (!_success)
        {
            // This counts every failed run until reset; a success does not bring it back to 0.
            ++_failures;
            Debug.log(3, "[HttpJob] " + _httpConnection.getUrl() + " failed with " + _responseCode +
                    " (" + _failures + " failures)");
        }
    }

    /**
     * Asks for a retry when the run failed; subclasses call this first and may abort after it.
     */
    @Override
    public void onComplete()
    {
        // -1 means no retry. runAgain, or any later choice of a subclass, has to come after this
        // line, which overwrites the delay.
        _rerunDelay = _success ? -1 : _backOffPolicy.getNextBackOffMillis();
    }

    /**
     * Runs the job again as soon as this completion is over, as for the next step of a sequence.
     */
    protected void runAgain()
    {
        // This has effect only when called after super.onComplete, which would overwrite it.
        _rerunDelay = 0;
    }

    @Override
    public void onDetach()
    {
        GJobQueue jobQueue = _jobQueue;
        super.onDetach();

        // The retry is queued only now, after the subclass has had its say in onComplete; a job
        // aborted there gets onAbort when the retry comes due
        long delay = _rerunDelay;
        // Cleared so that a later detach does not queue the same retry twice.
        _rerunDelay = -1;
        if ((delay >= 0) && (null != jobQueue))
        {
            jobQueue.retryDelayed(this, delay);
        }
    }

    /**
     * Also cuts off a request in progress.
     */
    @Override
    public void abort()
    {
        super.abort();

        GHttpConnection connection = _httpConnection;
        if (null != connection)
        {
            connection.close();
        }
    }

    /**
     * Starts the count of failures and the delays again.
     */
    @Override
    public void reset()
    {
        _failures = 0;
        _backOffPolicy.reset();
    }

    @Override
    public boolean useHandler()
    {
        return true;
    }

    protected GHttpConnection _httpConnection;
    protected boolean _success;
    protected int _failures;
    protected int _responseCode;
    protected RetryBackoff _backOffPolicy;

    private String _authorization;
    private long _rerunDelay = -1;
}
