/*
 * Builds an API request for the login endpoint and parses the reply with a streaming JSON handler.
 * url and post supply the address and the body. The parser fills the LoginResponse field by field,
 * and process then reads those fields once to report either success or a failure kind. cancel
 * swaps in an empty response, so a partly parsed reply is thrown away.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Logs in to the user's account: POST account/login?api_key=K with {"id", "password"}. The reply
 * carries an access token and its lifetime in seconds; the token is stored in the config, to be
 * sent with every API call, and the listener learns of the login.
 */
class LoginRequest extends ApiRequest
{
    /**
     * The response object is also the handler the parser writes into, so the parsed fields end up
     * in _response.
     */
    public LoginRequest(GBrirotoPrivate briroto, String id, String password, GAccountListener listener)
    {
        _briroto = briroto;
        _id = id;
        _password = password;
        _listener = listener;
        _apiKey = briroto.getApiKey();
        _response = new LoginResponse();
        _responseHandler = _response;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("account/login?api_key=");
        url.append(Helpers.urlEncode(_apiKey));
        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String post()
    {
        GPrimitive body = new Primitive(2);
        body.put(Helpers.staticString("id"), _id);
        body.put(Helpers.staticString("password"), _password);
        return JsonSerializer.toString(body);
    }

    @Override
    public boolean process()
    {
        // Success needs both result "ok" and a non-empty token; anything else takes the failure
        // path.
        if (_response.result.equals("ok") && !Helpers.isEmpty(_response.accessToken))
        {
            // expires_in is in seconds; for example, 3600 adds 3,600,000 to the current time.
            long validUntil = _briroto.getTime() + (1000L * _response.expiresIn);
            _briroto.getConfigPrivate().saveAccessToken(_response.accessToken, validUntil);
            _listener.loggedIn(_id, _response._time);
            return true;
        }

        // access_denied: the server knows no such account or password
        int kind = 1;
        // Maps the error code to a kind: access_denied is 3, invalid_argument is 2 and disabled is
        // 9. Any other or missing code keeps 1.
        if (_response.errorCode.equals("access_denied"))
        {
            kind = 3;
        }
        else if (_response.errorCode.equals("invalid_argument"))
        {
            kind = 2;
        }
        else if (_response.errorCode.equals("disabled"))
        {
            kind = 9;
        }
        _listener.failedToLogin(4, new AccountError(kind, _response.errorCode, _response.errorDetail, _id));
        return false;
    }

    @Override
    public void cancel()
    {
        // Both fields are replaced together, because the parser writes into _responseHandler while
        // process reads _response.
        _response = new LoginResponse();
        _responseHandler = _response;
    }

    private static class LoginResponse extends JsonResponseHandler
    {
        public String accessToken = Helpers.emptyString();
        public long expiresIn = 0;

        @Override
        public boolean primitive(int depth, GJsonPrimitive value)
        {
            // Keys are matched at any depth and unknown keys are skipped; returning true keeps
            // parsing.
            if (currentKey.equals("result"))
            {
                result = value.ownString(true);
            }
            else if (currentKey.equals("access_token"))
            {
                accessToken = value.ownString(true);
            }
            else if (currentKey.equals("expires_in"))
            {
                // If the key is absent this stays 0, and the token then expires at once.
                expiresIn = value.getLong();
            }
            else if (currentKey.equals("time"))
            {
                _time = value.getLong();
            }
            else if (currentKey.equals("error"))
            {
                errorCode = value.ownString(true);
            }
            else if (currentKey.equals("error_detail"))
            {
                errorDetail = value.ownString(true);
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Closing the top-level object pops this handler from the parser's stack.
            if (1 == depth)
            {
                jsonStack.popHandler();
            }
            return true;
        }
    }

    private GBrirotoPrivate _briroto;
    private String _id;
    private String _password;
    private String _apiKey;
    private GAccountListener _listener;
    private LoginResponse _response;
}
