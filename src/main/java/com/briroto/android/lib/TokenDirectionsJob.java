package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Directions source 4: the SDK's own server, with the account's access token.
 * GET directions?origin=lat,lng&destination=lat,lng&mode=driving answers
 * {"result": "ok", "response": {"duration": seconds, "distance": meters, "points": [{"lat", "lng"}, ...]}}.
 */
class TokenDirectionsJob extends ProviderDirectionsJob
{
    /**
     * @param baseUrl the server host
     * @param provider the provider setting, which for this source holds nothing more
     */
    public TokenDirectionsJob(String baseUrl, GPrimitive provider, String accessToken, GDirectionsPrivate request)
    {
        super(provider, request);
        _baseUrl = baseUrl;
        _request = (DirectionsRequest)request;
        setAuthorization(accessToken);
    }

    @Override
    public void onPreProcess()
    {
        StringBuilder sb = new StringBuilder(256);
        // Built as StaticConfig describes: the scheme, host, "/v2/", then "directions?" and the
        // query.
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
        // Nothing is read from a failed request.
        if (isSucceeded())
        {
            String data = _httpConnection.getResponseDataString();
            Debug.dumpPackets(data);
            GPrimitive reply = JsonSerializer.toPrimitive(data);
            // A reply that does not parse, or whose result is not "ok", reaches readRoute as null.
            boolean ok = (null != reply) && Helpers.safeEquals(reply.getString(Helpers.staticString("result")), Helpers.staticString("ok"));
            readRoute(ok ? reply.get(Helpers.staticString("response")) : null);
        }
    }

    private String _baseUrl;
    private DirectionsRequest _request;
}
