/*
 * Logs in with a username and password. onPreProcess posts them as JSON to the account login
 * endpoint, and onProcessResponse fills either the access token with its expiry time or an error
 * string. onComplete chooses between loginSucceeded and loginFailed on the request manager only by
 * whether a token was set.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.CoreTools;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.HttpJob;

class LoginJob extends HttpJob
{
    private GRequestManager 	_requestManager;
    private String 				_baseUrl;
    private String 				_username;
    private String 				_password;
    /**
     * Stays null unless a non-failure response carries a body, which is what onComplete treats as
     * success.
     */
    private String 				_token;
    /**
     * Absolute expiry time, computed in onProcessResponse from the server's expires_in.
     */
    private long 				_expireTime;
    /**
     * Set only when the result is "failure". A connection failure or unparsable body leaves it
     * null, so loginFailed can receive null.
     */
    private String 				_error;

    public LoginJob(GRequestManager requestManager,
                    String baseUrl,
                    String username,
                    String password)
    {
        // Initialize
        _requestManager = requestManager;
        _baseUrl = baseUrl;
        _username = username;
        _password = password;
        // Starting with no token means any path that never parses a body ends in loginFailed.
        _token = null;
        _error = null;
    }

    @Override
    public void onPreProcess()
    {
        // Build the url
        StringBuilder url = new StringBuilder(256);
        url.append(Config.HTTPS());
        url.append(_baseUrl);
        url.append(Config.API_VERSION());
        // The client id is appended last because it completes the query string started by the
        // path.
        url.append("account/login?unique=true&client_id=");
        url.append(Config.CLIENT_ID());
        String urlStr = url.toString();

        // Set the information
        _httpConnection.setUrl(urlStr);
        _httpConnection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));

        // Set the tracking type and the username and password
        GPrimitive post = CoreFactory.createPrimitive(2);
        post.put(H.str("type"), H.str("tracking"));
        post.put(H.str("username"), _username);
        post.put(H.str("password"), _password);
        _httpConnection.setRequestMethod(2);
        _httpConnection.setRequestData(CoreTools.primitiveToString(post));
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
                    // Fail on an result failure
                    _error = response.getString(H.str("error"));
                }
                else
                {
                    // Process the body
                    GPrimitive body = response.get(H.str("body"));
                    if (body != null)
                    {
                        _token = body.getString(H.str("access_token"));
                        long expiresIn = body.getLong(H.str("expires_in"));
                        // expires_in is multiplied by 1000 and added to Concurrent.getTime(); for
                        // example, 3600 gives the current time plus 3,600,000.
                        _expireTime = Concurrent.getTime() + (1000 * expiresIn);
                    }
                }
            }
        }
    }

    @Override
    public void onComplete()
    {
        // A non-failure result without a body also lands here, with _error still null.
        if (_token == null)
        {
            // Notify the request manager
            _requestManager.loginFailed(_error);
        }
        else
        {
            // Notify the request manager
            _requestManager.loginSucceeded(_token, _expireTime);
        }
    }

}
