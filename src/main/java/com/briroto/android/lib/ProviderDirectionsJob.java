package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Directions source 3: a routing service set with GConfig.setDirectionsProvider, whose "data"
 * holds its "url" and the app's "app_id" and "app_code".
 * GET url?app_id=..&app_code=..&origin=lat,lng&destination=lat,lng&mode=driving answers
 * {"route": {"duration": seconds, "distance": meters, "points": [{"lat", "lng"}, ...]}}.
 */
class ProviderDirectionsJob extends HttpJob
{
    public ProviderDirectionsJob(GPrimitive provider, GDirectionsPrivate request)
    {
        // A provider without "data" reaches onPreProcess, which aborts.
        _data = provider.get(Helpers.staticString("data"));
        _request = (DirectionsRequest)request;
    }

    @Override
    public void onPreProcess()
    {
        String url = (null != _data) ? _data.getString(Helpers.staticString("url")) : null;
        if (Helpers.isEmpty(url))
        {
            // No service to ask
            Debug.log(4, "[ProviderDirectionsJob] The directions provider has no url");
            abort();
            return;
        }

        StringBuilder sb = new StringBuilder(256);
        sb.append(url);
        // A url that already has a query gets the parameters after '&' instead of '?'.
        sb.append((url.indexOf('?') < 0) ? '?' : '&');
        sb.append(Helpers.staticString("app_id="));
        // Missing ids are sent as empty values, not left out.
        sb.append(Helpers.urlEncode(Helpers.safeStr(_data.getString(Helpers.staticString("app_id")))));
        sb.append(Helpers.staticString("&app_code="));
        sb.append(Helpers.urlEncode(Helpers.safeStr(_data.getString(Helpers.staticString("app_code")))));
        sb.append('&');
        appendQuery(sb, _request);
        _httpConnection.setUrl(sb.toString());
        _httpConnection.setRequestMethod(1);
    }

    @Override
    public void onProcessResponse()
    {
        if (isSucceeded())
        {
            GPrimitive reply = JsonSerializer.toPrimitive(_httpConnection.getResponseDataString());
            readRoute((null != reply) ? reply.get(Helpers.staticString("route")) : null);
        }
    }

    /**
     * Takes the ETA and path from a route answer (null: none), shared with source 4.
     */
    void readRoute(GPrimitive route)
    {
        _path = null;
        if (null != route)
        {
            // Seconds to ms: 90.5 gives 90500. A missing duration gives 0.
            _eta = (long)(1000.0 * route.getDouble(Helpers.staticString("duration")));
            _path = _request.readPath(route.get(Helpers.staticString("points")), _eta);
        }
        // A route whose path cannot be read counts as failed, even with a duration.
        _success = (null != _path);
    }

    /**
     * A failed query is not retried: the ETA updater asks again later (either source).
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

    /**
     * Adds the origin, destination and travel mode parameters, shared with source 4.
     */
    static void appendQuery(StringBuilder sb, DirectionsRequest request)
    {
        // Both ends must be set, as they are read without a null check.
        GLatLng origin = request.getOrigin();
        GLatLng destination = request.getDestination();
        sb.append(Helpers.staticString("origin="));
        // Six decimals: 0.000001 degree of latitude is about 0.1 m.
        sb.append(Helpers.toString(origin.getLatitude(), 6)).append(',').append(Helpers.toString(origin.getLongitude(), 6));
        sb.append(Helpers.staticString("&destination="));
        sb.append(Helpers.toString(destination.getLatitude(), 6)).append(',').append(Helpers.toString(destination.getLongitude(), 6));
        sb.append(Helpers.staticString("&mode="));
        sb.append(TravelMode.typeToString(request.getTravelMode()));
    }

    private GPrimitive _data;
    private DirectionsRequest _request;
    private long _eta;
    private GArray<GLocation> _path;
}
