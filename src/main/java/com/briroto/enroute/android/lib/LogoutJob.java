/*
 * Sends an authorized request to the account logout endpoint for one token, then reports
 * logoutSucceeded to the request manager.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.lib.HttpJob;

class LogoutJob extends HttpJob
{
    private GRequestManager		_requestManager;
    private String 				_baseUrl;
    private String 				_token;

    public LogoutJob(GRequestManager requestManager,
                     String baseUrl,
                     String token)
    {
        // Initialize
        _requestManager = requestManager;
        _baseUrl = baseUrl;
        _token = token;
    }

    @Override
    public void onPreProcess()
    {
        // Build the url
        StringBuilder url = new StringBuilder(256);
        url.append(Config.HTTPS());
        url.append(_baseUrl);
        url.append(Config.API_VERSION());
        url.append("account/logout");
        String urlStr = url.toString();

        // Set the information
        _httpConnection.setUrl(urlStr);

        // The token goes only into the authorization; no method, header or body is set here.
        setAuthorization(_token);
    }

    /**
     * No response is parsed, so every run of onComplete reports logoutSucceeded.
     */
    @Override
    public void onComplete()
    {
        // Notify the request manager
        _requestManager.logoutSucceeded();
    }

}
