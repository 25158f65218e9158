/*
 * Sends an account confirmation API call and reports its outcome through the event sink. url
 * builds the query string from the API key, the type, and the platform language and region, and
 * post serializes the data primitive to JSON once, then reuses that text. process reads the parsed
 * response and either reports success with the original data or wraps the server's error code and
 * detail in an AccountError. The constructor and cancel both install a fresh JsonResponseParser as
 * the response handler, so process always reads the object the transport filled.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

class AccountConfirmRequest extends ApiRequest
{
    public AccountConfirmRequest(
        GBrirotoPrivate briroto,
        GEventSink eventSink,
        String type,
        GPrimitive data)
    {
        this._briroto = briroto;
        this.eventSink = eventSink;
        // The key is read once here, and url uses this stored copy rather than asking briroto
        // again.
        apiKey = _briroto.getApiKey();
        this.type = type;
        this.data = data;
        response = new JsonResponseParser();
        _responseHandler = response;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        // build up our URL
        builder.append("account/confirm?api_key=");
        builder.append(Helpers.urlEncode(apiKey));
        builder.append("&type=");
        builder.append(Helpers.urlEncode(type));
        builder.append("&locale=");
        builder.append(Platform.getLanguage());
        builder.append("&region=");
        builder.append(Platform.getRegion());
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
        // An empty cached string counts as not yet built, so the data is serialized again in that
        // case.
        if (!Helpers.isEmpty(cachedPost))
        {
            return cachedPost;
        }

        // convert to a JSON string
        cachedPost = JsonSerializer.toString(data);
        return cachedPost;
    }

    @Override
    public boolean process()
    {
        // did we succeed?
        boolean result = response.result.equals("ok");
        if (result)
        {
            eventSink.eventsOccurred(_briroto, 20, 1, data);
        }
        else
        {
            // determine what type of account error this was, then hand it off
            JsonResponseParser parsedResponse = response;
            AccountError error;
            // Only the code "invalid_argument" selects category 2; every other error code,
            // including an unrecognized one, selects category 1. Both carry the request data.
            if (parsedResponse.errorCode.equals("invalid_argument"))
            {
                error = new AccountError(2, parsedResponse.errorCode, parsedResponse.errorDetail, data);
            }
            else
            {
                error = new AccountError(1, parsedResponse.errorCode, parsedResponse.errorDetail, data);
            }
            eventSink.eventsOccurred(_briroto, 20, 2, error);
        }
        return result;
    }

    @Override
    public void cancel()
    {
        // The parser and the handler are replaced together, so a request reused after cancel does
        // not see a stale result.
        response = new JsonResponseParser();
        _responseHandler = response;
    }

    protected GBrirotoPrivate _briroto;
    protected JsonResponseParser response;
    protected GEventSink eventSink;
    protected String apiKey;
    protected String type;
    protected GPrimitive data;
    protected String cachedPost;
}
