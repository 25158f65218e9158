package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.hal.Helpers;

/**
 * Answers an n_echo push by posting its data back to the server, which so learns that pushes
 * reach this device.
 */
class EchoRequest extends ApiRequest
{
    public EchoRequest(GBrirotoPrivate briroto, String data)
    {
        // The echo needs nothing of the SDK but the server post that runs it
        _data = data;

        // Only the result is read
        _response = new JsonResponseParser();
        _responseHandler = _response;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // No query string is started, hence false.
        url.append("users/self/echo");
        return false;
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
        // The push data goes back as given, under "data".
        body.put(Helpers.staticString("data"), _data);
        return JsonSerializer.toString(body);
    }

    @Override
    public boolean process()
    {
        // Any result other than "ok" makes process() false, which ends the endpoint sequence with
        // an error.
        boolean ok = _response.result.equals("ok");
        Debug.log(3, ok ? "[Echo.process] Echo sent" : "[Echo.process] Echo failed");
        return ok;
    }

    @Override
    public void cancel()
    {
        // Clear old handler (to avoid race conditions)
        _response = new JsonResponseParser();
        _responseHandler = _response;
    }

    private String _data;
    private JsonResponseParser _response;
}
