package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Directions source 4: the SDK's own server, with the account's access token.
 * GET directions?origin=lat,lng&destination=lat,lng&mode=driving answers
 * {"result": "ok", "response": {"duration": seconds, "distance": meters, "points": [{"lat", "lng"}, ...]}}.
 */
class TokenDirectionsJob extends HttpJob
{
    /**
     * @param baseUrl the server host
     * @param provider the provider setting, which for this source holds nothing more
     */
    public TokenDirectionsJob(String baseUrl, GPrimitive provider, String accessToken, GDirectionsPrivate request)
    {
        _baseUrl = baseUrl;
        _request = (DirectionsRequest)request;
        setAuthorization(accessToken);
    }

    @Override
    public void onPreProcess()
    {
        StringBuilder sb = new StringBuilder(256);
        sb.append(StaticConfig.HTTPS());
        sb.append(_baseUrl);
        sb.append(StaticConfig.BASE_URL_SUFFIX());
        sb.append(Helpers.staticString("directions?"));
        ProviderDirectionsJob.appendQuery(sb, _request);
        _httpConnection.setUrl(sb.toString());
        _httpConnection.setRequestMethod(1);
    }

    @Override
    public void onProcessResponse()
    {
        if (isSucceeded())
        {
            String data = _httpConnection.getResponseDataString();
            Debug.dumpPackets(data);
            GPrimitive reply = JsonSerializer.toPrimitive(data);
            _path = null;
            if ((null != reply) && Helpers.safeEquals(reply.getString(Helpers.staticString("result")), Helpers.staticString("ok")))
            {
                GPrimitive route = reply.get(Helpers.staticString("response"));
                if (null != route)
                {
                    _eta = (long)(1000.0 * route.getDouble(Helpers.staticString("duration")));
                    _path = _request.readPath(route.get(Helpers.staticString("points")), _eta);
                }
            }
            _success = (null != _path);
        }
    }

    /**
     * A failed query is not retried: the ETA updater asks again later.
     */
    @Override
    public void onComplete()
    {
        super.onComplete();
        if (isSucceeded())
        {
            _request.succeeded(_eta, _path);
        }
        else
        {
            abort();
            _request.failed();
        }
    }

    @Override
    public void onAbort()
    {
        super.onAbort();
        _request.failed();
    }

    private String _baseUrl;
    private DirectionsRequest _request;
    private long _eta;
    private GArray<GLocation> _path;
}
