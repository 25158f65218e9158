package com.briroto.android.lib;

/**
 * Base of the server post: the access token that authorizes the API calls.
 */
abstract class ServerPostBase implements GServerPost
{
    @Override
    public String getAccessToken()
    {
        return _accessToken;
    }

    /**
     * Keeps the access token sent with the API calls from now on.
     */
    public void setAccessToken(String token)
    {
        // Volatile, so the job threads' next try reads the new token.
        _accessToken = token;
    }

    /**
     * Read by the job threads, written on the handler.
     */
    protected volatile String _accessToken;
}
