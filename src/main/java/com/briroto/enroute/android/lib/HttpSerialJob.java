package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreTools;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.HttpJob;

//!
//!     This is a basic HTTP job. It runs the assigned query and processes the
//!     response.
//!
class HttpSerialJob extends HttpJob
{
    private String _baseUrl;
    private String _token;
    private GApiCall _call;
    private GPrimitive _body;
    private String _error;
    private GSerialJobListener _jobListener;

    /**
     * Notified when the server rejects the token, with the job and the token it used, so the
     * caller can re-authenticate.
     */
    public interface GSerialJobListener extends GCommon
    {
        public void invalidToken(HttpSerialJob job, String token);

    }
	public HttpSerialJob(String baseUrl,
            String accessToken,
            GSerialJobListener jobListener,
            GApiCall call)
    {
        _baseUrl = baseUrl;
        _token = accessToken;
        _jobListener = jobListener;
        _call = call;
    }

    public GApiCall getCall()
    {
        return _call;
    }

    @Override
    public void onPreProcess()
    {
        // Build the url
        StringBuilder url = new StringBuilder(256);
        url.append(Config.HTTPS());
        url.append(_baseUrl);
        url.append(Config.API_VERSION());
        url.append(_call.url());
        String urlStr = url.toString();

        // Set the information
        _httpConnection.setUrl(urlStr);

        // Set any http info
        _httpConnection.setRequestMethod(_call.methodType());
        _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), _call.contentType());

        int postDataLength = _call.postDataLength();

        // A structured post body takes precedence over raw post data; with neither set, no body is
        // sent.
        GPrimitive post = _call.post();
        if (post != null)
        {
            _httpConnection.setRequestData(CoreTools.primitiveToString(post));
        }
        else if (postDataLength > 0)
        {
            _httpConnection.setRequestData(_call.postData(), postDataLength);
        }
        setAuthorization(_token);
    }

    @Override
    public void onProcessResponse()
    {
        // If the connection failed don't process
        if (!isSucceeded())
        {
            return;
        }

        // Process any data received
        String responseStr = _httpConnection.getResponseDataString();

        if (responseStr != null)
        {
            // Parse the data
            GPrimitive response = CoreTools.stringToPrimitive(responseStr);
            if (response == null)
            {
                // Fail on an invalid body
                return;
            }

            // Handle the results
            String result = response.getString(H.str("result"));
            if (result != null)
            {
                // Based on the results do the proper work
                if (result.equals(H.str("failure")))
                {
                    _error = response.getString(H.str("error"));
                }
                else
                {
                    // Process the body
                    GPrimitive body = response.get(H.str("body"));
                    if (body != null)
                    {
                        // Handoff
                        _call.parseResponse(response);
                    }
                }
            }
        }
    }

    @Override
    public void onComplete()
    {
        // Standard on complete
        super.onComplete();

        // If we have an invalid token, handoff to the listener for processing; it queues the call
        // again or logs out, so the call does not complete here
        if (_error != null && _error.equals("invalid_token"))
        {
            if (_jobListener != null)
            {
                _jobListener.invalidToken(Helpers.wrapThis(this), _token);
                return;
            }
        }

        // Handoff to call on completion
        _call.processResult();
    }

}
